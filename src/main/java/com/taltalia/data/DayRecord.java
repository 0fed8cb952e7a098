/*
 * Describes one meal's record, built from local values or from the server's JSON. The JSON
 * constructor converts the server's seconds to milliseconds, and the accessors hand out the stored
 * lists themselves.
 */
package com.taltalia.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One meal (tid) of one day of a user: its foods and photos, never null. The timestamp is held in
 * milliseconds.
 */
public class DayRecord {
    private int uid;
    private int tid;
    /**
     * A boxed Long, so the public constructors accept a null time.
     */
    private Long timestamp;
    private ArrayList<DietFoodEntry> foods = new ArrayList<>();
    /**
     * The four-value constructor leaves photos as this empty list; the five-value one replaces it.
     */
    private ArrayList<DietPhoto> photos = new ArrayList<>();

    public DayRecord(int uid, int tid, Long timestamp, ArrayList<DietFoodEntry> foods) {
        this.uid = uid;
        this.tid = tid;
        this.timestamp = timestamp;
        // The list is stored as passed, so later changes by the caller show up here.
        this.foods = foods;
    }

    public DayRecord(int uid, int tid, Long timestamp, ArrayList<DietFoodEntry> foods, ArrayList<DietPhoto> photos) {
        this(uid, tid, timestamp, foods);
        this.photos = photos;
    }

    /** Server form: uid, tid, timestamp (seconds), foods [{fid, count}], photos [{img}]. */
    DayRecord(JSONObject json, Context context) {
        // The 1000L keeps the product a long. Example: a timestamp of 86400 s becomes 86400000 ms;
        // a missing key gives 0.
        this(json.optInt("uid"), json.optInt("tid"), json.optLong("timestamp") * 1000L, new ArrayList<DietFoodEntry>());
        JSONArray jsonFoods = json.optJSONArray("foods");
        // The null check in the loop condition turns an absent or non-array foods value into an
        // empty list.
        for (int i = 0; jsonFoods != null && i < jsonFoods.length(); i++) {
            foods.add(new DietFoodEntry(jsonFoods.optJSONObject(i)));
        }
        JSONArray jsonPhotos = json.optJSONArray("photos");
        for (int i = 0; jsonPhotos != null && i < jsonPhotos.length(); i++) {
            photos.add(new DietPhoto(jsonPhotos.optJSONObject(i), context));
        }
    }

    public int getUid() {
        return uid;
    }

    public int getTid() {
        return tid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public ArrayList<DietFoodEntry> getFoods() {
        return foods;
    }

    public ArrayList<DietPhoto> getPhotos() {
        return photos;
    }
}
