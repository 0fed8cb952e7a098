/*
 * Sends a workout diary change to the server through ApiClient and, only once the server answers,
 * mirrors it in DayDataCenter. Each public method builds its request parameters and a LocalChange,
 * and send runs the request. On a result it parses the server's workout, applies the LocalChange
 * to it, then hands that one workout to the callback in a list. On an error only the callback's
 * onFailure runs, so the local tables stay unchanged.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Changes to the workout diary: made on the server (which numbers the exercise items), then in
 * DayDataCenter's workout tables. The callbacks get the changed workout as the server keeps it.
 */
public class WorkoutManager {
    /**
     * Made lazily by getInstance, which is synchronized so two threads cannot each make their own.
     */
    private static WorkoutManager instance;

    private WorkoutManager() {
    }

    public static synchronized WorkoutManager getInstance() {
        if (instance == null) {
            instance = new WorkoutManager();
        }
        return instance;
    }

    /**
     * The local half of a change, run with the server's parsed workout after a successful request.
     */
    private interface LocalChange {
        void apply(Workout server);
    }

    private void send(String path, RequestParams params, final LocalChange change, Context context,
                      final WorkoutCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + path, params, new ApiClient.ResultHandler() {
            @Override
            public void onResult(JSONObject result) throws JSONException {
                JSONObject data = result.getJSONObject("data");
                // The server sends the timestamp in seconds; times 1000 gives milliseconds, so
                // 90061 becomes 90061000.
                Workout workout = new Workout(data.getInt("uid"), data.getLong("timestamp") * 1000,
                        data.getJSONArray("items"));
                // Local tables are changed before the callback runs, so a caller reading
                // DayDataCenter in onSuccess already sees the change.
                change.apply(workout);
                ArrayList<Workout> workouts = new ArrayList<>();
                workouts.add(workout);
                callback.onSuccess(workouts);
            }

            @Override
            public void onError(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /** Adds the workout's exercise items to its day. */
    public void addWorkout(Workout workout, final Context context, WorkoutCallback callback) {
        RequestParams params = new RequestParams();
        // Milliseconds to whole seconds for the server, dropping the remainder: 90061999 is sent
        // as 90061.
        params.put("timestamp", workout.getTimestamp() / 1000);
        params.put("items", workout.getItemsJson().toString());
        send("/workouts/add", params, new LocalChange() {
            @Override
            public void apply(Workout server) {
                ArrayList<Workout> workouts = new ArrayList<>();
                workouts.add(server);
                // Stores the server's copy rather than the argument, so the items carry the
                // numbers the server gave them.
                DayDataCenter.getInstance().saveWorkoutRecords(workouts, context);
            }
        }, context, callback);
    }

    /** Changes the dose ("spec*reps*sets") of the exercise item recordId. */
    public void updateWorkout(final int recordId, final String dose, final Context context, WorkoutCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", recordId);
        params.put("count", dose);
        send("/workouts/update", params, new LocalChange() {
            @Override
            public void apply(Workout server) {
                // Uses the recordId and dose that were sent, not the server's workout.
                DayDataCenter.getInstance().updateWorkoutItemCount(recordId, dose, context);
            }
        }, context, callback);
    }

    public void deleteWorkout(final int recordId, final Context context, WorkoutCallback callback) {
        RequestParams params = new RequestParams();
        params.put("id", recordId);
        send("/workouts/delete", params, new LocalChange() {
            @Override
            public void apply(Workout server) {
                DayDataCenter.getInstance().deleteWorkoutItem(recordId, context);
            }
        }, context, callback);
    }
}
