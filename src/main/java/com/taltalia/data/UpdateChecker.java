/*
 * Asks the server for the newest published version of an app package, through one shared instance
 * created on first use. It turns the answer's "data" object into UpdateInfo for the callback.
 */
package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** Asks the server for the newest published version of an app. */
public class UpdateChecker {
    private static UpdateChecker instance;

    private UpdateChecker() {
    }

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    /** The callback gets null when no version of the package is published. */
    public void checkUpdate(Context context, String packageName, final UpdateCallback callback) {
        RequestParams params = new RequestParams();
        // The package name is sent as "package".
        params.put("package", packageName);
        ApiClient.getInstance(context).request(ApiClient.BASE_URL + "/apps/update", params,
                new ApiClient.ResultHandler() {
                    @Override
                    public void onResult(JSONObject result) {
                        // optJSONObject gives null when "data" is missing, is JSON null or is not
                        // an object. Each of these cases reaches onSuccess as null rather than
                        // onError.
                        JSONObject data = result.optJSONObject("data");
                        callback.onSuccess(data == null ? null : new UpdateInfo(data));
                    }

                    @Override
                    public void onError(ApiError error) {
                        callback.onError(error);
                    }
                });
    }
}
