// Stand-in for the WeChat SDK (a host app, not rebuilt): a shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** WeChat refuses thumbnails above 32 KB. */
    static final int MAX_THUMB_BYTES = 32768;

    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;

    boolean checkArgs() {
        return mediaObject != null && (thumbData == null || thumbData.length <= MAX_THUMB_BYTES);
    }
}
