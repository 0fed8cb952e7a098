// Stand-in for the Android Image Cropper library (not on a registry the build uses): pick and
// crop intents; CropImageActivity does the crop at once, without UI.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_FIXED = "com.theartofdev.edmodo.cropper.FIXED";

    private CropImage() {
    }

    /** An image/* content pick; the caller wraps it in a chooser. */
    public static Intent getPickImageChooserIntent(Context context) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop result, or null when data holds none. */
    public static ActivityResult getActivityResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        return uri == null ? null : new ActivityResult(uri);
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private int aspectX = 1;
        private int aspectY = 1;
        private boolean fixed;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            if (x <= 0 || y <= 0) {
                throw new IllegalArgumentException("aspect ratio must be positive");
            }
            aspectX = x;
            aspectY = y;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        /** Accepted for the caller; there is no crop UI to show guidelines on. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .setData(source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIXED, fixed);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** A file: uri of the cropped JPEG in the cache dir. */
        public Uri getUri() {
            return uri;
        }
    }
}
