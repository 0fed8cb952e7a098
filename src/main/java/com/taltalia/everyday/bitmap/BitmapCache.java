/*
 * Loads images for ImageViews and callers from a local file path, downloading and saving them
 * first when the file is missing, and keeps decoded bitmaps in a process-wide LRU memory cache.
 * The singleton holds the cache plus a map from each path to a numeric id, and the cache is keyed
 * by that id's string. Decoding runs in AsyncTask subclasses off the UI thread, and their
 * onPostExecute shows the result. A separate currentBitmap field holds one image from profile
 * uploads and the 90-dip tasks, which displayImage shows ahead of any path.
 */
package com.taltalia.everyday.bitmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.data.ApiError;
import com.taltalia.data.DownloadCallback;
import com.taltalia.data.ImageDownloader;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.callback.ProfileCallback;
import com.taltalia.everyday.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// map from image local storage file path to bitmap
public class BitmapCache {
    private LruCache<String, Bitmap> memoryCache;
    private static BitmapCache instance;
    /**
     * Size in dip; callers convert it to pixels with CommonUtils.dipToPixels before decoding.
     */
    private final int targetSize = 90;
    /**
     * Set by FileDecodeTask, SaveAndDecodeTask and requestImageFile, and never put in memoryCache;
     * while it is non-null, displayImage shows it for every path.
     */
    private Bitmap currentBitmap;

    /**
     * Path to id; ids start at 1, so the cache key "0" that getCachedBitmap uses for unknown paths
     * is never stored and the lookup returns null.
     */
    private Map<String, Integer> keyIds;
    /**
     * Serializes id assignment so two paths registered at once cannot pick the same id.
     */
    private final Object lock = new Object();
    private static final Integer DEFAULT_KEY = 0;

    private BitmapCache() {
    }

    public interface LoadCallback {
        public void onSuccess(Bitmap face);
        public void onFailure();
    }

    /**
     * Decodes an existing file to the target size and keeps the result in currentBitmap rather
     * than the LRU cache.
     */
    private class FileDecodeTask extends BitmapLoadTask {
        public FileDecodeTask(ImageView imageView, int w, int h) {
            super(imageView, w, h);
        }

        @Override
        protected Bitmap decodeFromPath(String... params) {
            path = params[0];
            Bitmap bitmap = decodeFile(path, width, height);
            currentBitmap = bitmap;
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because callers pass new String[]{path}, which varargs hands through
            // as the params array itself.
            return decodeFromPath((String[])params);
        }
    }

    /**
     * Used after a download: writes the bytes to the path, decodes from the in-memory bytes and
     * caches the bitmap under that path.
     */
    private class SaveBytesTask extends BitmapLoadTask {
        protected byte[] data;
        public SaveBytesTask(ImageView imageView, byte[] bytes, int w, int h) {
            super(imageView, w, h);
            data = bytes;
        }

        @Override
        protected Bitmap decodeFromPath(String... params) {
            path = params[0];
            saveToFile(path, data);
            // Decoding uses the byte array, so a failed saveToFile still yields a bitmap; it only
            // logs its errors.
            Bitmap bitmap = decodeBytes(data, width, height);
            putCachedBitmap(path, bitmap);
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeFromPath((String[])params);
        }
    }

    /**
     * Same save-then-decode as its parent, but stores the bitmap in currentBitmap instead of the
     * LRU cache.
     */
    private class SaveAndDecodeTask extends SaveBytesTask {
        public SaveAndDecodeTask(ImageView imageView, byte[] bytes, int w, int h) {
            super(imageView, bytes, w, h);
        }

        @Override
        protected Bitmap decodeFromPath(String... params) {
            path = params[0];
            saveToFile(path, data);
            Bitmap bitmap = decodeBytes(data, width, height);
            currentBitmap = bitmap;
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeFromPath((String[])params);
        }
    }

    /**
     * Base task: doInBackground decodes off the UI thread, and onPostExecute runs on the UI thread
     * to show the result.
     */
    class BitmapLoadTask extends AsyncTask {
        /**
         * Weak, so a pending task does not keep a discarded view alive; if it has been collected,
         * the bitmap is simply not shown.
         */
        protected final WeakReference<ImageView> imageRef;
        protected int width = 0;
        protected int height = 0;
        protected String path = null;

        public BitmapLoadTask(ImageView imageView, int targetWidth, int targetHeight) {
            imageRef = new WeakReference<ImageView>(imageView);
            width = targetWidth;
            height = targetHeight;
        }

        protected Bitmap decodeFromPath(String... params) {
            path = params[0];
            Bitmap bitmap = decodeFile(path, width, height);
            putCachedBitmap(path, bitmap);
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeFromPath((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            Bitmap bitmap = (Bitmap)o;
            showBitmap(bitmap);
        }

        protected void showBitmap(Bitmap bitmap) {
            // A null bitmap, from a failed decode, leaves the view unchanged and does not make it
            // visible.
            if (bitmap != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Decodes in two passes: the first only reads the image dimensions, then
     * CommonUtils.calculateInSampleSize picks a sample size from them and the target, and the
     * second pass decodes the pixels at that size.
     */
    private Bitmap decodeFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private Bitmap decodeBytes(byte[] bytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Created lazily; after clearAll sets instance to null, the next call builds a new object with
     * an empty cache and an empty id map.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }

        if (instance.memoryCache == null) {
            instance.initMemoryCache();
            instance.keyIds = Collections.synchronizedMap(new HashMap<String, Integer>());
        }
        return instance;
    }

    /**
     * Overwrites any existing file at the path; write and close failures are only logged, never
     * thrown to the caller.
     */
    private void saveToFile(String path, byte[] bytes) {
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.d("RUNNING_BM", "save downloaded image failed");
            }
        }
    }

    /**
     * A new key gets the smallest free id above 0: the first key gets 1, then for the second, 1 is
     * taken and the loop moves on to 2.
     */
    private Integer getKeyId(String key) {
        Integer keyId = DEFAULT_KEY;
        synchronized (lock) {
            // Rechecked under the lock because putCachedBitmap tests the map before calling here.
            if (keyIds.containsKey(key)) {
                keyId = keyIds.get(key);
            } else {
                keyId += 1;
                while (keyIds.containsValue(keyId)) {
                    keyId += 1;
                }
                keyIds.put(key, keyId);
            }

            return keyId;
        }
    }

    // throw away all current in-memory bitmap resource; the next getInstance() builds a fresh cache
    public static void clearAll() {
        Log.d("RUNNING_BM", "invalid all runtime bitmap");
        // singleton equals to a static global variable, so dropping it lets all cached bitmaps be garbage collected
        instance = null;
    }

    private void initMemoryCache() {
        // The budget is in KB: with a 256 MB heap, 262144 KB / 8 gives a 32768 KB cache.
        int totalMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = totalMemory / 8;
        Log.d("RUNNING_BM", String.format("cache size is: %d", cacheSize));
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeInKb(String key, Bitmap value) {
                // Measures entries in KB to match the cache budget: a 90×90 ARGB_8888 bitmap is
                // 32400 bytes, counted as 31; bitmaps under 1024 bytes count as 0.
                return (value.getByteCount() / 1024);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeInKb(key, value);
            }
        };
    }

    public void putCachedBitmap(String key, Bitmap bitmap) {
        // Null bitmaps are skipped, so a failed decode registers no id and caches nothing.
        if (bitmap == null) {
            return;
        }
        Integer keyId;
        if (keyIds.containsKey(key)) {
            keyId = keyIds.get(key);
        } else {
            keyId = getKeyId(key);
        }

        memoryCache.put(Integer.toString(keyId), bitmap);
    }

    public Bitmap getCachedBitmap(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        // Unknown keys fall back to id 0, which is never assigned, so they miss.
        Integer keyId = DEFAULT_KEY;
        if (keyIds.containsKey(key)) {
            keyId = keyIds.get(key);
        }
        return memoryCache.get(Integer.toString(keyId));
    }

    /**
     * Fixed-size variant: the target is 90 dip squared, and the result goes to currentBitmap
     * rather than the LRU cache.
     */
    public void displayImage(final String path, final String url, final Context context, final ImageView imageView) {
        if (currentBitmap != null) {
            imageView.setImageBitmap(currentBitmap);
            return;
        }

        // A cached currentBitmap is shown even when path or url is null; only a fresh load needs
        // both.
        if ((path == null) || (url == null) || url.isEmpty()) {
            return;
        }

        final int size = (int) CommonUtils.dipToPixels(targetSize, context);
        File file = new File(path);
        if (file.exists()) {
            new FileDecodeTask(imageView, size, size).execute(new String[]{path});
        } else {
            // The download failure callback is empty, so on failure the view keeps whatever it
            // showed.
            ImageDownloader.getInstance().download(url, path, context, new DownloadCallback() {
                @Override
                public void onSuccess(byte[] bytes) {
                    new SaveAndDecodeTask(imageView, bytes, size, size).execute(new String[]{path});
                }

                @Override
                public void onFailure(ApiError err) {

                }
            });
        }
    }

    /**
     * Passes 0×0 as the target; the resulting sample size is decided by
     * CommonUtils.calculateInSampleSize.
     */
    public void displayImageDefault(final String path, final String url, final Context context, final ImageView imageView) {
        displayImageSized(path, url, context, imageView, 0, 0);
    }

    /**
     * Checks the LRU cache first, then decodes an existing file, else downloads, saves and
     * decodes; both task paths put the result in the cache under the path.
     */
    public void displayImageSized(final String path, final String url, final Context context, final ImageView imageView, final int w, final int h) {
        Bitmap cached = getCachedBitmap(path);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        if ((path == null) || (url == null) || url.isEmpty()) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            new BitmapLoadTask(imageView, w, h).execute(new String[]{path});
        } else {
            ImageDownloader.getInstance().download(url, path, context, new DownloadCallback() {
                @Override
                public void onSuccess(byte[] bytes) {
                    new SaveBytesTask(imageView, bytes, w, h).execute(new String[]{path});
                }

                @Override
                public void onFailure(ApiError err) {

                }
            });
        }
    }

    /**
     * Uploads the file through LoginManager; on success the profile's image path is decoded at 90
     * dip into currentBitmap before the callback fires.
     */
    public void requestImageFile(final String path, final Activity activity, final ProfileCallback callback) {
        File file = new File(path);
        LoginManager.getInstance().uploadImage(file, activity, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                final int size = (int) CommonUtils.dipToPixels(targetSize, activity);
                currentBitmap = decodeFile(profile.getImgPath(), size, size);
                callback.onLoaded(profile);
            }

            @Override
            public void onError(ApiError err) {
                CommonUtils.showRequestError(activity, err);
            }
        });
    }

    /**
     * Unlike the display methods, this decodes on the calling thread at 0×0 and never adds results
     * to the cache; lookup order is cache, local file, then download.
     */
    public void loadBitmap(final String path, final String url, final Context context, final LoadCallback callback) {
        Bitmap cached = getCachedBitmap(path);
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }

        if ((path != null) && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                Bitmap bitmap = decodeFile(path, 0, 0);
                callback.onSuccess(bitmap);
                return;
            }
        }

        // A missing file with no url is reported as onSuccess with a null bitmap, not as
        // onFailure.
        if ((url == null) || url.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        ImageDownloader.getInstance().download(url, path, context, new DownloadCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The path may be null here, since only the url is required; the image is then
                // decoded without being saved.
                if (path != null) {
                    saveToFile(path, bytes);
                }
                Bitmap bitmap = decodeBytes(bytes, 0, 0);
                callback.onSuccess(bitmap);
            }

            @Override
            public void onFailure(ApiError err) {
                callback.onFailure();
            }
        });
    }
}
