/*
 * Fetches a gym's coach list from the server, picks out the starred coaches and the user's own
 * coach, and writes all three into DayDataCenter before handing the list to the callback.
 * getCoachList later reads the same store through the current gym id. The singleton holds no state
 * of its own; the kept data lives in DayDataCenter.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** A gym's coaches, its starred ones and the user's own coach, fetched and kept locally. */
public class BindingManager {
    private static BindingManager instance;

    private BindingManager() {
    }

    public static BindingManager getInstance() {
        if (instance == null) {
            instance = new BindingManager();
        }
        return instance;
    }

    /**
     * Replaces the gym's kept coaches and star coaches, and keeps or drops the user's coach; the
     * callback gets the coaches and the user's coach id (0 when none).
     */
    public void fetchCoaches(final int gymId, final Context context, final ConnectCallback callback) {
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/coaches/get", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONObject data = result.getJSONObject("data");
                        JSONArray list = data.getJSONArray("coaches");
                        // optInt gives 0 when coach_id is absent, so myCoach stays null unless
                        // some coach has id 0.
                        int coachId = data.optInt("coach_id");
                        ArrayList<Coach> coaches = new ArrayList<>();
                        ArrayList<Coach> stars = new ArrayList<>();
                        Coach myCoach = null;
                        for (int i = 0; i < list.length(); i++) {
                            Coach coach = new Coach(list.getJSONObject(i), context);
                            coaches.add(coach);
                            // The star flag is read from the raw element because Coach does not
                            // keep it; it survives only as membership of the star list.
                            if (list.getJSONObject(i).optBoolean("star")) {
                                stars.add(coach);
                            }
                            // If several coaches share coachId, the last one in the list becomes
                            // myCoach.
                            if (coach.getId() == coachId) {
                                myCoach = coach;
                            }
                        }
                        DayDataCenter center = DayDataCenter.getInstance();
                        // The uid is read when the answer arrives, not when the request was made.
                        int uid = center.getCurrentUid(context);
                        // All stores are written before the callback runs, so code in the callback
                        // already reads the new coaches from DayDataCenter.
                        center.saveCoaches(gymId, coaches, context);
                        center.saveStarCoaches(gymId, stars, context);
                        if (myCoach != null) {
                            center.saveMyCoach(uid, myCoach, context);
                        } else {
                            // No match drops the user's coach for this gym; e.g. coach_id 7 with
                            // no coach 7 in the list removes the kept one.
                            center.removeMyCoach(uid, gymId, context);
                        }
                        callback.onSuccess(coaches, coachId);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }

    /** The kept coaches of the current gym. */
    public ArrayList<Coach> getCoachList(Context context) {
        // With no gym chosen, this asks for the coaches of gym -1.
        return DayDataCenter.getInstance().loadCoaches(AccountManager.getInstance().getGymId(context), context);
    }
}
