/*
 * Asks the user to confirm deleting one diet photo and reports the outcome to the caller through
 * the activity result. onCreate reads the confirm target and the photo's uri, timestamp and tid
 * from the intent, creates a Handler and binds views. Only target 1 shows a prompt and sends a
 * delete through DietUploader.deletePhoto. Success returns result 101 and failure returns 102,
 * each after a 1500 ms wait, while cancel returns RESULT_CANCELED; DietPhotoDetail reads these
 * codes for request code 100.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.DayRecord;
import com.taltalia.data.DietUploader;
import com.taltalia.data.PhotoDeleteCallback;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class ConfirmPhotoActivity extends AppCompatActivity {

    /**
     * These key strings equal DietPhotoDetail's EXTRA_IMAGE_URI, EXTRA_IMAGE_TIMESTAMP and
     * EXTRA_IMAGE_TID, so the values it forwards are read here.
     */
    public static String IMAGE_URI    = "image_uri";
    public static String IMAGE_TIMESTAMP   = "image_timestamp";
    public static String IMAGE_TID    = "image_tid";

    private Button confirmButton;
    private Button cancelButton;

    private TextView notificationView;
    private View progressView;

    /**
     * Created in onCreate, so it is bound to that thread's looper; both delete callbacks post
     * their delayed finish through it.
     */
    private Handler handler;

    private String imageUri;
    private long imageTimestamp;
    private int imageTid;

    /**
     * 1 means delete the photo; it is 0 when the extra is absent.
     */
    private int confirmTarget;

    private void bindViews() {
        progressView = findViewById(R.id.confirm_progress_par);

        notificationView = (TextView) findViewById(R.id.confirm_notification);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        // Only target 1 gets a prompt; any other value leaves the notification text as laid out.
        switch (confirmTarget) {
            case 1:
                showNotification(R.string.is_confirm_delete_photo);
                break;
        }

        if (confirmButton != null) {
            confirmButton.setOnClickListener(confirmClickListener);
        }

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelClickListener);
        }
    }

    private void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void deletePhoto() {
        progressView.setVisibility(View.VISIBLE);

        if (confirmTarget == 1) {
            Context context = getApplicationContext();
            DietUploader.getInstance().deletePhoto(imageTimestamp, imageTid, imageUri, context,
                    new PhotoDeleteCallback() {
                        @Override
                        public void onFailure(ApiError error) {
                            Log.d("TAG", "delete photo detail fail");
                            progressView.setVisibility(View.GONE);
                            showNotification(R.string.reserve_fail_delete_photo);
                            // The posted runnable sleeps 1500 ms, then returns 102, which makes
                            // DietPhotoDetail show a failure toast and stay open.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SystemClock.sleep(1500);
                                    setResult(102);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(ArrayList<DayRecord> dayRecords) {
                            Log.d("TAG", "delete photo detail success");
                            if (progressView != null) {
                                progressView.setVisibility(View.GONE);
                                // Confirm is disabled here, so the same delete cannot be sent
                                // again during the wait that follows.
                                confirmButton.setEnabled(false);
                            }
                            showNotification(R.string.reserve_success_delete_photo);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SystemClock.sleep(1500);
                                    // Result 101 makes DietPhotoDetail finish too, so the detail
                                    // screen closes together with this one.
                                    setResult(101);
                                    finish();
                                }
                            });
                        }
                    });
        }
    }

    View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onCancel();
        }
    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            deletePhoto();
        }
    };

    void showNotification(int resourceId) {
        if (notificationView != null) {
            notificationView.setText(resourceId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_reserve);

        Intent intent = getIntent();
        confirmTarget = intent.getIntExtra("confirm_target", 0);
        imageUri = intent.getStringExtra(IMAGE_URI);
        imageTimestamp = intent.getLongExtra(IMAGE_TIMESTAMP, 0);
        imageTid = intent.getIntExtra(IMAGE_TID, 0);

        handler = new Handler();
        bindViews();
    }
}
