package com.taltalia.everyday.getui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.CancelBookingCallback;
import com.taltalia.data.PushRegistry;
import com.taltalia.everyday.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Receives from the push SDK the client id (when it comes after Main started) and the push
 * messages. A message is JSON naming the page and sub-tab of Main to open:
 * {"show_one_level_pager": 2, "show_two_level_pager": 2}.
 */
public class IntentService extends GTIntentService {

    private static final String TAG = "GETUI_INTENT_SERVICE";

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.d(TAG, "client id: " + clientId);
        int gymId = AccountManager.getInstance().getGymId(context);
        PushRegistry.getInstance().uploadClientId(clientId, gymId, context, new CancelBookingCallback() {
            @Override
            public void onSuccess(String msg) {
            }

            @Override
            public void onFailure(ApiError apiError) {
                Log.d(TAG, "client id not uploaded: " + apiError.getErrorMessage());
            }
        });
    }

    @Override
    public void onReceiveMessageData(Context context, byte[] payload) {
        String message = new String(payload, StandardCharsets.UTF_8);
        Log.d(TAG, "message: " + message);
        try {
            JSONObject json = new JSONObject(message);
            Intent intent = new Intent(context, MainActivity.class);
            // A running Main gets the pages in onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("show_one_level_pager", json.optInt("show_one_level_pager"));
            intent.putExtra("show_two_level_pager", json.optInt("show_two_level_pager"));
            context.startActivity(intent);
        } catch (JSONException e) {
            Log.d(TAG, "message not understood");
        }
    }
}
