/*
 * Asks the server, through one shared instance, for the newest food-and-sport catalogue version.
 * It sends the version number this device holds and passes the answer's version and download
 * address to the listener as a VersionInfo.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's side of the food-and-sport catalogue: its newest version. */
public class UserManager {
    private static UserManager instance;

    private UserManager() {
    }

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /** The newest catalogue version and its download address; localVersion is what this device has. */
    public void checkDbVersion(int localVersion, Context context, final OnVersionListener listener) {
        RequestParams params = new RequestParams();
        // The local catalogue version is sent as "version".
        params.put("version", localVersion);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/catalog/version", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) throws JSONException {
                        // getJSONObject and getInt throw when "data" or its "version" is missing
                        // or not a number, and then the listener gets no VersionInfo. A missing
                        // "url" becomes "" instead.
                        JSONObject data = result.getJSONObject("data");
                        listener.onVersion(new VersionInfo(data.getInt("version"), data.optString("url", "")));
                    }

                    @Override
                    public void onError(ApiError error) {
                        listener.onError(error);
                    }
                });
    }
}
