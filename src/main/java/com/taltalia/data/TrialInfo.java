package com.taltalia.data;

import com.taltalia.data.util.TimeUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A member's free trial lesson with a coach (cid) at a gym: when it was booked (timestamp) and
 * when it takes place (tryTimestamp), both in milliseconds; gender is the member's (1 male).
 */
public class TrialInfo implements Serializable {
    private int id;
    private int uid;
    private int gid;
    private int cid;
    private long timestamp;
    private long tryTimestamp;
    private int gender;

    public TrialInfo(int id, int uid, int gid, int cid, long timestamp, long tryTimestamp) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.cid = cid;
        this.timestamp = timestamp;
        this.tryTimestamp = tryTimestamp;
    }

    /** Server form: id, uid, gid, cid, timestamp and try_timestamp (seconds), gender. */
    TrialInfo(JSONObject json) {
        this(json.optInt("id"), json.optInt("uid"), json.optInt("gid"), json.optInt("cid"),
                json.optLong("timestamp") * 1000L, json.optLong("try_timestamp") * 1000L);
        this.gender = json.optInt("gender");
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getCid() {
        return cid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTryTimestamp() {
        return tryTimestamp;
    }

    public int getGender() {
        return gender;
    }

    /** The trial lesson has taken place. */
    public boolean isExperienced() {
        return tryTimestamp > 0 && tryTimestamp <= TimeUtil.now();
    }
}
