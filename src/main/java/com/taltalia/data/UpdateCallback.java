package com.taltalia.data;

/** The newest app version; null when the server knows of none. */
public interface UpdateCallback {
    void onSuccess(UpdateInfo updateInfo);

    void onError(ApiError error);
}
