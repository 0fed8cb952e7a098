package com.taltalia.data.util;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Where a server image is kept on this device. */
public class ImageStore {

    private ImageStore() {}

    /**
     * The cache file for an image URI: one name per URI, in the app's cache directory (made on
     * first use). The file itself is written by whoever downloads the image.
     */
    public static String getCachePath(Context context, String imageUri) {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        String name = UUID.nameUUIDFromBytes(imageUri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(dir, name).getAbsolutePath();
    }
}
