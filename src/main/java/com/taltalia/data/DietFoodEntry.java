package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.catalog.FoodSearcher;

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

    /** The food's name, unit, category and calorie rate, looked up in the catalogue by fid. */
    public String getName(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context).getName();
    }

    public String getUnit(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context).getUnit();
    }

    public int getCategory(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context).getType();
    }

    public int getUnitCalories(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context).getCalories();
    }

    /** The entry's calories: count grams at the rate per 100 g, or count units at the rate per unit. */
    public int getCalories(Context context) {
        String unit = getUnit(context);
        return unit == null || unit.isEmpty() ? count * getUnitCalories(context) / 100 : count * getUnitCalories(context);
    }
}
