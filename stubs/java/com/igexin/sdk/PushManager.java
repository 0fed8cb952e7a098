// Stand-in for the Getui push SDK (no registry serves it): no push server is reached; the client
// id is a random UUID made once on this device and handed to the registered intent service.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "push_stand_in";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends Service> pushService;
    private boolean started;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Makes the client id on first use and starts the app's push service. */
    public synchronized void initialize(Context context, Class<? extends Service> pushService) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString(KEY_CLIENT_ID, null) == null) {
            prefs.edit().putString(KEY_CLIENT_ID, UUID.randomUUID().toString()).apply();
        }
        this.pushService = pushService;
        started = true;
        start(context, new Intent(context, pushService));
    }

    /** Hands the client id, if the service is started, to the given intent service. */
    public synchronized void registerPushIntentService(Context context,
            Class<? extends GTIntentService> intentService) {
        String clientId = getClientid(context);
        if (clientId != null) {
            start(context, new Intent(context, intentService)
                    .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
    }

    /** The client id while the service is started, else null. */
    public synchronized String getClientid(Context context) {
        return started ? prefs(context).getString(KEY_CLIENT_ID, null) : null;
    }

    public synchronized void stopService(Context context) {
        started = false;
        if (pushService != null) {
            context.stopService(new Intent(context, pushService));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // Background start refused (API 26+); the client id stays readable via getClientid.
        }
    }
}
