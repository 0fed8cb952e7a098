package com.taltalia.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A body-scale measurement: the scale's MAC, the time in milliseconds and the items
 * [{"type": String, "value": String}].
 */
public class MeasureRecord {
    private int uid;
    private String devMac = "";
    private long timestamp;
    private JSONArray items = new JSONArray();

    public MeasureRecord(int uid, String devMac, long timestamp, JSONArray items) {
        this.uid = uid;
        this.devMac = devMac;
        this.timestamp = timestamp;
        this.items = items;
    }

    public MeasureRecord(int uid, String devMac, Long timestamp, ArrayList<MeasureValue> values) {
        this.uid = uid;
        this.devMac = devMac;
        this.timestamp = timestamp;
        try {
            for (MeasureValue value : values) {
                items.put(new JSONObject().put("type", value.type).put("value", Integer.toString(value.value)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Server form: uid, dev_mac, timestamp (seconds), items [{type, value}]. */
    MeasureRecord(JSONObject json) {
        this(json.optInt("uid"), json.optString("dev_mac", ""), json.optLong("timestamp") * 1000L,
                json.optJSONArray("items") == null ? new JSONArray() : json.optJSONArray("items"));
    }

    public int getUid() {
        return uid;
    }

    public String getDevMac() {
        return devMac;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONArray getItems() {
        return items;
    }

    /** The value of the item of this type, 0 when the record has none. */
    public int getValue(String type) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && type.equals(item.optString("type"))) {
                return item.optInt("value");
            }
        }
        return 0;
    }
}
