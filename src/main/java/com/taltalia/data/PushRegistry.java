/*
 * Registers the push client id of this device with a gym on the server, through one shared
 * instance. The answer's "data" string goes to the callback's onSuccess and an error goes to
 * onFailure. The instance is created on first use by getInstance.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** Tells the server which push client id reaches this user, for the gym's notices. */
public class PushRegistry {
    private static PushRegistry instance;

    private PushRegistry() {
    }

    public static PushRegistry getInstance() {
        if (instance == null) {
            instance = new PushRegistry();
        }
        return instance;
    }

    public void uploadClientId(String clientId, int gymId, Context context, final CancelBookingCallback callback) {
        RequestParams params = new RequestParams();
        params.put("client_id", clientId);
        // The gym id is sent as "gid" next to "client_id".
        params.put("gid", gymId);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/push/register", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        // optString gives "" when the answer has no "data".
                        callback.onSuccess(result.optString("data"));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
}
