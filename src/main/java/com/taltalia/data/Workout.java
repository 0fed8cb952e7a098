/*
 * Holds one workout session for a user at a timestamp, keeping its exercises as a JSON array of
 * the objects ExerciseItem.toJson builds. getItems rebuilds ExerciseItem objects from that array
 * on each call.
 */
package com.taltalia.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workout {
    private int uid;
    private Long timestamp;

    private JSONArray itemsJson;

    public Workout() {

    }

    public Workout(int uid, Long timestamp, ExerciseItem item) {
        this.uid = uid;
        this.timestamp = timestamp;
        this.itemsJson = new JSONArray();
        this.itemsJson.put(item.toJson());
    }

    /**
     * Stores the given array itself, so later changes to it through either reference are shared.
     */
    public Workout(int uid, Long timestamp, JSONArray itemsJson) {
        this.uid = uid;
        this.timestamp = timestamp;
        this.itemsJson = itemsJson;
    }

    public int getUid() {
        return uid;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public JSONArray getItemsJson() {
        return this.itemsJson;
    }

    /**
     * An element missing "id", "tid" or "count" is skipped and the loop goes on with the next one,
     * so the result can be shorter than the array.
     */
    public ArrayList<ExerciseItem> getItems() {
        ArrayList<ExerciseItem> items = new ArrayList<ExerciseItem>();
        Log.d("debug_workoutLength", Integer.toString(this.itemsJson.length()));
        for (int i = 0; i < this.itemsJson.length(); ++ i) {
            try {
                JSONObject jsonItem = (JSONObject) this.itemsJson.get(i);
                int id = jsonItem.getInt("id");
                int tid = jsonItem.getInt("tid");
                String count = jsonItem.getString("count");
                ExerciseItem item = new ExerciseItem(id, tid, count);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
