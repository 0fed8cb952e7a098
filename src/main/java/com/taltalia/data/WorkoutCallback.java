package com.taltalia.data;

import java.util.ArrayList;

/** Answer of a workout change: the changed day's workout. */
public interface WorkoutCallback {
    void onSuccess(ArrayList<Workout> workouts);

    void onFailure(ApiError error);
}
