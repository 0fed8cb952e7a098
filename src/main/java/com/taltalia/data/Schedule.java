/*
 * Holds one timetable class as values that are set only by its constructors. The package-private
 * JSON constructor reads the server form, turns seconds into milliseconds and hands off to the
 * full constructor, which stores each argument as given.
 */
package com.taltalia.data;

import org.json.JSONObject;

/**
 * One class of a gym's timetable: its level, location (lid), coach name, times in milliseconds
 * and weekday.
 */
public class Schedule {
    private int id;
    private int gid;
    /**
     * Both constructors end in the full one, so these initial values are always replaced by its
     * arguments, even when an argument is null.
     */
    private String name = "";
    private String nameEn = "";
    private int level;
    private int lid;
    private String cname = "";
    private Long startTime = 0L;
    private Long endTime = 0L;
    private int day;

    public Schedule(int id, int gid, String name, String nameEn, int level, int lid, String cname,
                    Long startTime, Long endTime, int day) {
        this.id = id;
        this.gid = gid;
        this.name = name;
        this.nameEn = nameEn;
        this.level = level;
        this.lid = lid;
        this.cname = cname;
        this.startTime = startTime;
        this.endTime = endTime;
        this.day = day;
    }

    /** Server form: id, gid, name, name_en, level, lid, cname, start_time and end_time (seconds), day. */
    Schedule(JSONObject json) {
        // A missing key gives 0 for the numbers and "" for the texts. A start_time of 3600 is
        // stored as 3600000 ms.
        this(json.optInt("id"), json.optInt("gid"), json.optString("name", ""), json.optString("name_en", ""),
                json.optInt("level"), json.optInt("lid"), json.optString("cname", ""),
                json.optLong("start_time") * 1000L, json.optLong("end_time") * 1000L, json.optInt("day"));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public int getLevel() {
        return level;
    }

    public int getLid() {
        return lid;
    }

    public String getCname() {
        return cname;
    }

    /**
     * Returns a boxed Long; an object built from JSON always holds a number here.
     */
    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public int getDay() {
        return day;
    }
}
