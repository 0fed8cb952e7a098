/*
 * Downloads a URL through one shared async HTTP client and hands the raw response bytes or an
 * ApiError to the caller's callback. The local path is only logged here; no file is written.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Fetches image files by URL. The caller saves the bytes to the local path it passes.
 */
public class ImageDownloader {
    private static ImageDownloader instance;

    /**
     * One client serves every download of this singleton.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    private ImageDownloader() {}

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    public void download(String url, String localPath, Context context, final DownloadCallback callback) {
        Log.d("DAY_IMAGE_MODULE", "download " + url + " for " + localPath);
        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                callback.onSuccess(bytes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // Only the HTTP status reaches the error; the response body and the Throwable are
                // dropped.
                callback.onFailure(ApiError.fromResponse(statusCode, null));
            }
        });
    }
}
