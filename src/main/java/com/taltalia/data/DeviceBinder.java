package com.taltalia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's member-card purchases. The last list fetched for a user and gym is kept in the
 * preferences "card_purchases" (key "uid_gid") as the server sent it.
 */
public class DeviceBinder {
    private static DeviceBinder instance;

    private DeviceBinder() {
    }

    public static DeviceBinder getInstance() {
        if (instance == null) {
            instance = new DeviceBinder();
        }
        return instance;
    }

    /** The first card usable at now (CardPurchase.isUsableAt), or null. */
    public static CardPurchase findCurrentCard(ArrayList<CardPurchase> cards, Long now) {
        if (cards != null) {
            for (CardPurchase card : cards) {
                if (card.isUsableAt(now)) {
                    return card;
                }
            }
        }
        return null;
    }

    /** Fetches the current user's cards at the gym and keeps them. */
    public void fetchCardPurchases(final int gymId, final Context context, final DeviceListCallback callback) {
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        request("/cards/get", params, context, callback, gymId);
    }

    /** The kept cards of the current user at the current gym; empty when none were fetched. */
    public ArrayList<CardPurchase> getCardPurchases(Context context) {
        String saved = preferences(context).getString(key(AccountManager.getInstance().getGymId(context), context), "[]");
        try {
            return parse(new JSONArray(saved));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /** The member's cards that can pay for a booking with the coach ending at endTime (ms). */
    public void requestMemberCards(int coachId, int memberId, long endTime, Context context,
                                   DeviceListCallback callback) {
        RequestParams params = new RequestParams();
        params.put("cid", coachId);
        params.put("mid", memberId);
        params.put("end_time", endTime / 1000);
        request("/cards/usable", params, context, callback, -1);
    }

    /** Keeps the answer under keepGymId unless that is negative. */
    private void request(String path, RequestParams params, final Context context,
                         final DeviceListCallback callback, final int keepGymId) {
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + path, params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        JSONArray data = result.getJSONArray("data");
                        if (keepGymId >= 0) {
                            preferences(context).edit().putString(key(keepGymId, context), data.toString()).apply();
                        }
                        callback.onSuccess(parse(data));
                    }

                    @Override
                    public void onError(ApiError error) {
                        Log.d("DAY_CARD_MODULE", "cards failed: " + error.getErrorMessage());
                        callback.onError(error);
                    }
                });
    }

    private static ArrayList<CardPurchase> parse(JSONArray data) throws JSONException {
        ArrayList<CardPurchase> cards = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            cards.add(new CardPurchase(data.getJSONObject(i)));
        }
        return cards;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("card_purchases", Context.MODE_PRIVATE);
    }

    private static String key(int gymId, Context context) {
        return AccountManager.getInstance().getUserId(context) + "_" + gymId;
    }
}
