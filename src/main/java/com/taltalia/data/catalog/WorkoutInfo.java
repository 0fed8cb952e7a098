package com.taltalia.data.catalog;

/**
 * A sport of the catalogue (id = typeId * 10000 + n). unit is its dose scheme: "分钟",
 * "次/组*组" or "公斤*次/组*组"; calories is its rate: kcal per 60 minutes for minutes,
 * otherwise per 100 repetitions.
 */
public class WorkoutInfo {
    private int id;
    private int typeId;
    private String name;
    private String unit;
    private int calories;

    WorkoutInfo(int id, int typeId, String name, String unit, int calories) {
        this.id = id;
        this.typeId = typeId;
        this.name = name;
        this.unit = unit;
        this.calories = calories;
    }

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public int getCalories() {
        return calories;
    }
}
