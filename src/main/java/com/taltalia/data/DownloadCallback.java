package com.taltalia.data;

/** The bytes of a downloaded file, or why the download failed. */
public interface DownloadCallback {
    void onSuccess(byte[] bytes);

    void onFailure(ApiError error);
}
