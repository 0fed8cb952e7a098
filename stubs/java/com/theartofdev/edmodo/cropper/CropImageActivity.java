// Stand-in for the Android Image Cropper library (not on a registry the build uses): crops at
// once in onCreate, without UI, to the largest centred rectangle of the asked aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** Larger sources are decoded subsampled, to at most about this many pixels a side. */
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getData();
        try {
            Bitmap image = source == null ? null : decode(source);
            if (image == null) {
                setResult(RESULT_CANCELED);
            } else {
                if (in.getBooleanExtra(CropImage.EXTRA_FIXED, false)) {
                    image = crop(image, in.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                            in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
                }
                File file = File.createTempFile("cropped", ".jpg", getCacheDir());
                try (OutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            }
        } catch (IOException | SecurityException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Decodes the source upright, subsampled so neither side is much above MAX_SIDE. */
    private Bitmap decode(Uri source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream stream = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        int degrees = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // reading Exif from a stream needs API 24
            degrees = rotation(source);
        }
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Clockwise degrees the stored image must turn to stand upright; 0 when unknown. */
    private int rotation(Uri source) {
        try (InputStream stream = getContentResolver().openInputStream(source)) {
            switch (new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0; // no readable orientation: keep the image as stored
        }
    }

    /** The largest centred part of image whose sides are in the ratio x:y. */
    private static Bitmap crop(Bitmap image, int x, int y) {
        int width = image.getWidth();
        int height = image.getHeight();
        if ((long) width * y > (long) height * x) {
            width = (int) Math.max(1, (long) height * x / y);
        } else {
            height = (int) Math.max(1, (long) width * y / x);
        }
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                (image.getHeight() - height) / 2, width, height);
    }
}
