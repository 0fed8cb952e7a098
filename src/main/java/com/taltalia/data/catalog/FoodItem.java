package com.taltalia.data.catalog;

/**
 * A food of the catalogue. type is its category, 1-21 in the order of the food icons, or 99;
 * calories are per unit, or per 100 g when the unit is empty.
 */
public class FoodItem {
    private int id;
    private String name;
    private int type;
    private int calories;
    private String unit;

    FoodItem(int id, String name, int type, int calories, String unit) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.calories = calories;
        this.unit = unit;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getCalories() {
        return calories;
    }

    public String getUnit() {
        return unit;
    }
}
