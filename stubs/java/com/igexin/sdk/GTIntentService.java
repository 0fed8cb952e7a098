// Stand-in for the Getui push SDK's intent service base (no registry serves it): PushManager
// delivers the client id; messages arrive only if something starts it with EXTRA_PAYLOAD.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GTIntentService extends IntentService {

    static final String EXTRA_CLIENT_ID = "com.igexin.sdk.extra.CLIENT_ID";
    /** Byte array message payload; there is no push server, so only a tester sends one. */
    public static final String EXTRA_PAYLOAD = "com.igexin.sdk.extra.PAYLOAD";

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String clientId = intent.getStringExtra(EXTRA_CLIENT_ID);
        if (clientId != null) {
            onReceiveClientId(this, clientId);
        }
        byte[] payload = intent.getByteArrayExtra(EXTRA_PAYLOAD);
        if (payload != null) {
            onReceiveMessageData(this, payload);
        }
    }

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, byte[] payload);
}
