package com.taltalia.data;

/** The newest food-and-sport catalogue on the server. */
public interface OnVersionListener {
    void onVersion(VersionInfo versionInfo);

    void onError(ApiError error);
}
