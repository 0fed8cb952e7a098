package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's gyms: fetched from the server, and the one chosen kept here per user. A negative
 * gym id means none is chosen.
 */
public class AccountManager {
    private static AccountManager instance;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** The gyms the current user belongs to; each is also stored locally. */
    public void fetchGyms(final Context context, final GymListCallback callback) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/gyms/mine", new RequestParams(),
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<GymInfo> gyms = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            GymInfo gym = new GymInfo(data.getJSONObject(i), context);
                            DayDataCenter.getInstance().saveGym(gym, context);
                            gyms.add(gym);
                        }
                        callback.onSuccess(gyms);
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }

    /** Keeps gymId as the user's chosen gym. */
    public void saveGym(int userId, int gymId, Context context) {
        DayDataCenter.getInstance().saveSelectedGym(userId, gymId, context);
    }

    /** The current user's chosen gym, or -1. */
    public int getGymId(Context context) {
        return getBindingStatus(getUserId(context), context);
    }

    /** The gym chosen by userId, or -1. */
    public int getBindingStatus(int userId, Context context) {
        return DayDataCenter.getInstance().loadSelectedGym(userId, context);
    }

    /** The current user's id, 0 when nobody is logged in. */
    public int getUserId(Context context) {
        return DayDataCenter.getInstance().getCurrentUid(context);
    }
}
