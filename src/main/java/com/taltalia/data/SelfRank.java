package com.taltalia.data;

import org.json.JSONObject;

/**
 * A user's steps at a time: the count and the active time, both times in milliseconds.
 */
public class SelfRank {
    private int uid;
    private Long timestamp;
    private int count;
    private Long seconds;

    public SelfRank(int uid, Long timestamp, int count, Long seconds) {
        this.uid = uid;
        this.timestamp = timestamp;
        this.count = count;
        this.seconds = seconds;
    }

    /** Server form: uid, timestamp (seconds), count, seconds. */
    SelfRank(JSONObject json) {
        this(json.optInt("uid"), json.optLong("timestamp") * 1000L, json.optInt("count"), json.optLong("seconds") * 1000L);
    }

    public int getUid() {
        return uid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public Long getSeconds() {
        return seconds;
    }

    /** The active time in whole minutes. */
    public int getMinutes() {
        return (int) (seconds / 60000L);
    }
}
