/*
 * Shared access point for weekly workout plans: getWeeklyPlans reads the local store for the user
 * and the gym id from AccountManager, while fetchWeeklyPlans requests the plans from the server
 * with that gym id, parses "result.data", saves them locally and passes them to the callback.
 * Statuses 409 and 403 are reported as success with an empty list rather than as errors.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPlanRepository {
    private static WorkoutPlanRepository instance = new WorkoutPlanRepository();

    private WorkoutPlanRepository() {}

    public static WorkoutPlanRepository getInstance() {
        return instance;
    }

    /**
     * Unlike the water parser, one element that is not an object discards the whole result and
     * returns null instead of a partial list.
     */
    private ArrayList<WorkoutPlan> parseWorkoutPlans(JSONArray jsonPlanArray) {
        ArrayList<WorkoutPlan> plans = new ArrayList<WorkoutPlan>();
        try {
            for (int i = 0; i < jsonPlanArray.length(); ++ i) {
                JSONObject jsonPlan = jsonPlanArray.getJSONObject(i);
                WorkoutPlan plan = new WorkoutPlan(jsonPlan);
                plans.add(plan);
            }
        } catch (JSONException e) {
            plans = null;
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * Local read only; no request is sent.
     */
    public ArrayList<WorkoutPlan> getWeeklyPlans(int uid, Context context) {
        int gid = AccountManager.getInstance().getGymId(context);
        return DayDataCenter.getInstance().loadWorkoutPlans(uid, gid, context);
    }

    public void fetchWeeklyPlans(int uid, Context context, WorkoutPlanCallback callback) {
        Log.d("DAY_WorkoutPlan_MODULE", "Get Weekly WorkoutPlans");

        String url = ApiClient.BASE_URL + "/workoutPlans/get";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // The gym id is read from AccountManager again for each request, so a changed gym applies
        // to the next fetch.
        params.put("gid", AccountManager.getInstance().getGymId(context));
        params.put("uid", uid);

        ApiClient.getInstance(context).request(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                ApiError.ErrorCode errorCode;
                // Two more statuses than the water requests: 409 and 403 get their own codes;
                // other unlisted statuses, such as 404, count as network failures.
                switch (statusCode) {
                    case 500:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FAIL;
                        break;
                    case 401:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 400:
                        errorCode = ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        errorCode = ApiError.ErrorCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 403:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NO_MEMBER_CARD;
                        break;
                    default:
                        errorCode = ApiError.ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                // a missing plan or member card means there is simply nothing to show
                if (errorCode == ApiError.ErrorCode.DAY_DATA_ID_NOT_EXIST ||
                        errorCode == ApiError.ErrorCode.DAY_DATA_NO_MEMBER_CARD) {
                    // The caller gets onSuccess here, so an empty list on the success path can
                    // mean no plan or no member card.
                    callback.onSuccess(new ArrayList<WorkoutPlan>());
                } else {
                    callback.onFailure(ApiError.fromCode(errorCode));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A body that is not JSON, or lacks "result" or its "data" array, throws and
                    // ends in DAY_DATA_FAIL.
                    JSONObject result = new JSONObject(responseString).getJSONObject("result");
                    JSONArray data = result.getJSONArray("data");
                    if (data != null) {
                        ArrayList<WorkoutPlan> plans = parseWorkoutPlans(data);
                        // Plans are saved locally before the callback so the store is already
                        // updated when the caller is told.
                        DayDataCenter.getInstance().saveWorkoutPlans(plans, context);
                        callback.onSuccess(plans);
                    } else  {
                        callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
                }
            }
        });
    }
}
