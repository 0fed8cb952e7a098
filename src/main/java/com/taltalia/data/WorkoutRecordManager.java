/*
 * Reads the workout diary from DayDataCenter's local tables for one user and time range, with no
 * server request; getInstance makes the one shared instance lazily.
 */
package com.taltalia.data;

import android.content.Context;

import java.util.ArrayList;

/** The stored workout diary. */
public class WorkoutRecordManager {
    private static WorkoutRecordManager instance;

    private WorkoutRecordManager() {
    }

    public static synchronized WorkoutRecordManager getInstance() {
        if (instance == null) {
            instance = new WorkoutRecordManager();
        }
        return instance;
    }

    /** The user's workouts with from <= timestamp < to (ms). */
    public ArrayList<Workout> getWorkouts(int uid, Long from, Long to, Context context) {
        return DayDataCenter.getInstance().loadWorkoutRecords(uid, from, to, context);
    }
}
