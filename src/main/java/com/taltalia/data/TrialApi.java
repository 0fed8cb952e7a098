/*
 * Books and reads a member's free trial lesson through one shared instance, keeping each trial the
 * server returns in DayDataCenter. bookTrial and fetchTrialInfo store the trial before they call
 * back. getTrialInfo reads only local storage, for the user and gym that AccountManager gives, so
 * it finds a trial once one of them has stored it. An error answer leaves local storage unchanged.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The free trial lesson with a coach: one per member in 180 days (the server refuses a second
 * with DAY_DATA_ALREADY_BOOK_OF_180_DAY). The booked trial is kept locally.
 */
public class TrialApi {
    private static TrialApi instance;

    private TrialApi() {
    }

    public static synchronized TrialApi getInstance() {
        if (instance == null) {
            instance = new TrialApi();
        }
        return instance;
    }

    public void bookTrial(int memberId, int coachId, final Context context, final TrialCallback callback) {
        RequestParams params = new RequestParams();
        // The member is sent as "uid" and the coach as "cid"; no gym id is sent in this request.
        params.put("uid", memberId);
        params.put("cid", coachId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/trials/book", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        // getJSONObject throws when "data" is missing, and then saveTry and
                        // onSuccess are both skipped.
                        TrialInfo trial = new TrialInfo(result.getJSONObject("data"));
                        // The trial is stored before the callback runs, so a getTrialInfo call
                        // inside onSuccess already finds it.
                        DayDataCenter.getInstance().saveTry(trial, context);
                        callback.onSuccess(trial);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /** The current user's trial at the current gym as kept here, or null. */
    public TrialInfo getTrialInfo(Context context) {
        // Both the user id and the gym id come from AccountManager for the given context.
        return DayDataCenter.getInstance().loadTry(AccountManager.getInstance().getUserId(context),
                AccountManager.getInstance().getGymId(context), context);
    }

    /** Fetches the current user's trial at the current gym (null data: none) and keeps it. */
    public void fetchTrialInfo(final Context context, final TrialCallback callback) {
        RequestParams params = new RequestParams();
        // Only the gym id is sent.
        params.put("gid", AccountManager.getInstance().getGymId(context));
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/trials/get", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // optJSONObject gives null when "data" is missing or is JSON null. The
                        // callback then gets null, and a trial stored earlier stays in place.
                        TrialInfo trial = data == null ? null : new TrialInfo(data);
                        if (trial != null) {
                            DayDataCenter.getInstance().saveTry(trial, context);
                        }
                        callback.onSuccess(trial);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
}
