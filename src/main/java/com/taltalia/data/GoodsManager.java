package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Despite its name: the current user's step records (the local steps table), their upload, and
 * the gym's rankings (today's steps, this week's sign-ins).
 */
public class GoodsManager {
    private static GoodsManager instance;

    private GoodsManager() {
    }

    public static synchronized GoodsManager getInstance() {
        if (instance == null) {
            instance = new GoodsManager();
        }
        return instance;
    }

    /** The current user's step record of the day starting at dayStart (ms), or null. */
    public SelfRank getSelfRank(Long dayStart, Context context) {
        DayDataCenter center = DayDataCenter.getInstance();
        return center.loadStep(dayStart, center.getCurrentUid(context), context);
    }

    /** The current user's step records with from <= timestamp < to (ms). */
    public ArrayList<SelfRank> getRecords(long from, long to, Context context) {
        DayDataCenter center = DayDataCenter.getInstance();
        return center.loadSteps(from, to, center.getCurrentUid(context), context);
    }

    /** Uploads a day's steps; the server's records of that day are kept locally and returned. */
    public void syncSelfRank(SelfRank selfRank, final Context context, final OnRankUserErrorListener listener) {
        RequestParams params = new RequestParams();
        params.put("timestamp", selfRank.getTimestamp() / 1000);
        params.put("count", selfRank.getCount());
        params.put("seconds", selfRank.getSeconds() / 1000);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/steps/upload", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<SelfRank> ranks = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            ranks.add(new SelfRank(data.getJSONObject(i)));
                        }
                        DayDataCenter.getInstance().saveSteps(ranks, context);
                        listener.onSelfRanksLoaded(ranks);
                    }

                    @Override
                    public void onError(ApiError error) {
                        listener.onError(error);
                    }
                });
    }

    /** The gym's members ranked by today's steps. */
    public void fetchRankUsers(int gymId, Context context, OnRankUsersListener listener) {
        fetchRanking("/steps/rank", gymId, context, listener);
    }

    /** The gym's members ranked by this week's sign-ins (RankUser.getSteps holds the count). */
    public void fetchSignRankUsers(int gymId, Context context, OnRankUsersListener listener) {
        fetchRanking("/signs/rank", gymId, context, listener);
    }

    private void fetchRanking(String path, int gymId, Context context, final OnRankUsersListener listener) {
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + path, params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONArray data = result.getJSONArray("data");
                        ArrayList<RankUser> users = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            users.add(new RankUser(data.getJSONObject(i)));
                        }
                        listener.onRankUsersLoaded(users);
                    }

                    @Override
                    public void onError(ApiError error) {
                        listener.onError(error);
                    }
                });
    }
}
