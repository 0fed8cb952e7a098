/*
 * Holds a user's weekly workout plan for a gid: a focus text and seven day entries, built directly
 * or from server JSON where absent keys keep their defaults and the timestamp moves from seconds
 * to milliseconds.
 */
package com.taltalia.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPlan {
    private int id = 0;
    private int uid = 0;
    private int gid = 0;
    private Long timestamp = 0L;
    private String focus;
    /**
     * Holds exactly seven entries when fully read from JSON; the six-argument constructor keeps
     * whatever list it is given.
     */
    private ArrayList<String> items;

    public WorkoutPlan(int id, int uid, int gid, Long timestamp, String focus, ArrayList<String> items) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.timestamp = timestamp;
        this.focus = focus;
        this.items = items;
    }

    WorkoutPlan(JSONObject jsonPlan) {
        try {
            if (jsonPlan.has("id")) {
                this.id = jsonPlan.getInt("id");
            }
            if (jsonPlan.has("gid")) {
                this.gid = jsonPlan.getInt("gid");
            }
            if (jsonPlan.has("uid")) {
                this.uid = jsonPlan.getInt("uid");
            }
            if (jsonPlan.has("timestamp")) {
                // Seconds times 1000, e.g. 3600 becomes 3600000.
                this.timestamp = jsonPlan.getLong("timestamp") * 1000;
            }
            if (jsonPlan.has("focus")) {
                this.focus = jsonPlan.getString("focus");
            }
            // one entry per weekday, keys item0..item6
            this.items = new ArrayList<String>();
            // A missing key adds "" so positions stay aligned with days: with only item0 "a" and
            // item3 "b" present the list is ["a", "", "", "b", "", "", ""].
            for (int i = 0; i < 7; ++ i) {
                String key = "item" + i;
                if (jsonPlan.has(key)) {
                    this.items.add(jsonPlan.getString(key));
                } else {
                    this.items.add("");
                }
            }
        } catch (JSONException e) {
            // If a read fails before the loop, items stays null; if it fails inside, the list
            // keeps only the entries added so far.
            e.printStackTrace();
        }
    }

    public String getFocus() {
        return focus;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public int getGid() {
        return gid;
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
