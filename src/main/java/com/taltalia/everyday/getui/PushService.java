package com.taltalia.everyday.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push SDK's service, run in the app's own process (PushManager.initialize starts it). The
 * SDK does its work itself; client ids and messages reach getui.IntentService.
 */
public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
