package com.taltalia.data;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * The one HTTP client of the app. Every request is a form POST; the login session is the cookie
 * the server sets, kept in a persistent cookie store, so a request without it gets HTTP 401.
 */
public class ApiClient {

    /** The backend's address: a setting (system property everyday.api), this machine by default. */
    public static String BASE_URL = System.getProperty("everyday.api", "http://localhost:8080");

    private static ApiClient instance;

    private final AsyncHttpClient client = new AsyncHttpClient();
    private final PersistentCookieStore cookieStore;

    private ApiClient(Context context) {
        cookieStore = new PersistentCookieStore(context.getApplicationContext());
        client.setCookieStore(cookieStore);
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public void request(String url, RequestParams params, TextHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    /** Forgets the login session. */
    public void clearSession() {
        cookieStore.clear();
    }

    /**
     * A response handler that unwraps {"result":{...}}: onResult gets the result object of an
     * HTTP 200, onError the ApiError of anything else, and of a body that does not parse.
     */
    public abstract static class ResultHandler extends TextHttpResponseHandler {

        public abstract void onResult(JSONObject result) throws JSONException;

        public abstract void onError(ApiError error);

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            try {
                onResult(new JSONObject(responseString).getJSONObject("result"));
            } catch (JSONException e) {
                onError(ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_FAIL));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            onError(ApiError.fromResponse(statusCode, responseString));
        }
    }
}
