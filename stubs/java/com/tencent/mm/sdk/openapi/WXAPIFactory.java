// Stand-in for the WeChat SDK (a host app, not rebuilt): WeChat is never reached; accepted
// requests are kept in SENT_REQUESTS for a tester to read.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    /** Every request sendReq accepted, oldest first. */
    public static final List<BaseReq> SENT_REQUESTS = Collections.synchronizedList(new ArrayList<BaseReq>());

    private WXAPIFactory() {
    }

    /** The flag is accepted and ignored: there is no host app to verify. */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean verify) {
        return new IWXAPI() {
            private String registeredId;

            @Override
            public boolean registerApp(String id) {
                if (id == null || id.isEmpty() || (appId != null && !appId.equals(id))) {
                    return false;
                }
                registeredId = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredId == null || req == null || !req.checkArgs()) {
                    return false;
                }
                SENT_REQUESTS.add(req);
                return true;
            }
        };
    }
}
