// Stand-in for the WeChat SDK (a host app, not rebuilt): base of share requests.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    /** Whether the request may be handed to WeChat. */
    public abstract boolean checkArgs();
}
