/*
 * Holds one exercise entry (id, tid and a count kept as text) and turns it into a JSON object with
 * the same three keys, the form Workout stores and later reads back.
 */
package com.taltalia.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseItem implements Serializable{
    int id = 0;
    int tid;
    String count;

    public ExerciseItem(int id, int tid, String count) {
        this.tid = tid;
        this.id = id;
        this.count = count;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tid", this.tid);
            json.put("id", this.id);
            json.put("count", this.count);
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed put yields null rather than a partly filled object.
            return null;
        }
        return json;
    }

    public int getTid() {
        return tid;
    }

    public int getId() {
        return id;
    }

    public String getCount() {
        return count;
    }
}
