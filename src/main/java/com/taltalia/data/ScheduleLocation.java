package com.taltalia.data;

import org.json.JSONObject;

/** A place in a gym where timetable classes are held. */
public class ScheduleLocation {
    private int id;
    private int gid;
    private String name = "";

    public ScheduleLocation(int id, int gid, String name) {
        this.id = id;
        this.gid = gid;
        this.name = name;
    }

    /** Server form: id, gid, name. */
    ScheduleLocation(JSONObject json) {
        this(json.optInt("id"), json.optInt("gid"), json.optString("name", ""));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
