package com.taltalia.data;

import org.json.JSONObject;

/** One food of a meal: the food's id in the catalogue and how much of it. */
public class DietFoodEntry {
    private int fid;
    private int count;

    public DietFoodEntry(int fid, int count) {
        this.fid = fid;
        this.count = count;
    }

    /** Server form: fid, count. */
    DietFoodEntry(JSONObject json) {
        this(json.optInt("fid"), json.optInt("count"));
    }

    public int getFid() {
        return fid;
    }

    public int getCount() {
        return count;
    }
}
