package com.taltalia.data;

import android.content.Context;

import com.taltalia.data.catalog.FoodItem;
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

    /** The food in the catalogue; null when the catalogue lacks it. */
    private FoodItem food(Context context) {
        return FoodSearcher.getInstance().getFood(fid, context);
    }

    public String getName(Context context) {
        FoodItem food = food(context);
        return food == null ? "" : food.getName();
    }

    /** The food's unit; "" means grams. */
    public String getUnit(Context context) {
        FoodItem food = food(context);
        return food == null ? "" : food.getUnit();
    }

    /** The food's category, 1-21, or 99. */
    public int getCategory(Context context) {
        FoodItem food = food(context);
        return food == null ? 99 : food.getType();
    }

    /** Calories per unit, or per 100 g when the food has no unit. */
    public int getUnitCalories(Context context) {
        FoodItem food = food(context);
        return food == null ? 0 : food.getCalories();
    }

    /** The calories of this entry: count units, or count grams when the food has no unit. */
    public int getCalories(Context context) {
        String unit = getUnit(context);
        int rate = getUnitCalories(context);
        return unit == null || unit.isEmpty() ? count * rate / 100 : count * rate;
    }
}
