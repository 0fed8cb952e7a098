package com.taltalia.data.catalog;

/** A kind of sport in the catalogue. */
public class WorkoutType {
    private int id;
    private String name;

    WorkoutType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
