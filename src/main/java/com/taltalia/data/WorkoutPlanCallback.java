package com.taltalia.data;

import java.util.ArrayList;

/** The weekly plans of a fetch, or why it failed. */
public interface WorkoutPlanCallback {
    void onSuccess(ArrayList<WorkoutPlan> plans);

    void onFailure(ApiError error);
}
