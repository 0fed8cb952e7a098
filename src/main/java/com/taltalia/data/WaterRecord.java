/*
 * Holds one water entry, made of a user id, an amount and a millisecond timestamp, either built
 * directly or read from server JSON where absent keys keep 0.
 */
package com.taltalia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterRecord {
    private int uid = 0;
    private int value = 0;
    private Long timestamp = 0L;

    public WaterRecord(int uid, int value, Long timestamp) {
        this.uid = uid;
        this.value = value;
        this.timestamp = timestamp;
    }

    public WaterRecord(JSONObject jsonRecord) {
        try {
            if (jsonRecord.has("uid")) {
                this.uid = jsonRecord.getInt("uid");
            }

            if (jsonRecord.has("value")) {
                this.value = jsonRecord.getInt("value");
            }

            if (jsonRecord.has("timestamp")) {
                // Server seconds times 1000 give milliseconds; the three-argument constructor
                // stores its timestamp unchanged.
                this.timestamp = jsonRecord.getLong("timestamp") * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Changes only the amount; uid and timestamp stay as they were set.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public int getUid() {
        return this.uid;
    }

    public int getValue() {
        return this.value;
    }
}
