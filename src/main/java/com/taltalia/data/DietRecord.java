package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.catalog.FoodItem;
import com.taltalia.data.catalog.FoodSearcher;

/** A food the user added lately (the food history): when, and which food. */
public class DietRecord {
    private int uid;
    private long timestamp;
    private int fid;

    public DietRecord(int uid, long timestamp, int fid) {
        this.uid = uid;
        this.timestamp = timestamp;
        this.fid = fid;
    }

    public int getUid() {
        return uid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFid() {
        return fid;
    }

    /** The food of this entry in the catalogue, from which it was picked. */
    public FoodItem toFoodItem(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context);
    }
}
