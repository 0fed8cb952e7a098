/*
 * Shows one diet photo at full width and lets the user delete it through ConfirmPhotoActivity.
 * onCreate reads the image path, uri, timestamp, tid and type from the intent, sizes the image
 * view to the screen width and loads the picture through BitmapCache. Tapping the photo closes the
 * screen. Delete opens the confirm screen with request code 100, and onActivityResult closes this
 * screen on 101 or shows a failure toast on 102.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

public class DietPhotoDetail extends CommonActionBarFragmentActivity {

    /**
     * EXTRA_IMAGE_URI, EXTRA_IMAGE_TIMESTAMP and EXTRA_IMAGE_TID use the same strings as
     * ConfirmPhotoActivity's keys, so the values sent under them are read there.
     */
    public static String EXTRA_IMAGE_PATH       = "image_path";
    public static String EXTRA_IMAGE_URI        = "image_uri";
    public static String EXTRA_IMAGE_TIMESTAMP  = "image_timestamp";
    public static String EXTRA_IMAGE_TID        = "image_tid";

    private ImageView photoView;

    private Button deleteButton;

    private String imagePath;
    private String imageUri;
    private long imageTimestamp;
    private int imageTid;
    private int imageType;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // Any other code, such as RESULT_CANCELED from the confirm screen's cancel button,
            // leaves this screen unchanged.
            switch (resultCode) {
                case 101:
                    finish();
                    break;
                case 102:
                    CommonUtils.showToast(getBaseContext(), R.string.toast_delete_photo_fail);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_photo_detail);

        setTitleText(getResources().getString(R.string.photo_record));

        int screenWidth = CommonUtils.getScreenWidth(getBaseContext());
        Intent intent = getIntent();
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
        imageTimestamp = intent.getLongExtra(EXTRA_IMAGE_TIMESTAMP, 0);
        imageTid = intent.getIntExtra(EXTRA_IMAGE_TID, 0);
        imageType = intent.getIntExtra("image_type", 0);

        photoView = (ImageView) findViewById(R.id.iv_diet_photo);
        deleteButton = (Button) findViewById(R.id.btn_photo_detail_delete);
        ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
        // The height is set to the screen width in pixels, so a 1080 px wide screen gives a 1080
        // px tall photo view.
        layoutParams.height = screenWidth;
        photoView.setLayoutParams(layoutParams);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        BitmapCache.getInstance().displayImageDefault(imagePath, imageUri, getBaseContext(), photoView);
        // Type 1 hides the delete button; its click listener is still attached below.
        if (imageType == 1) {
            deleteButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(), ConfirmPhotoActivity.class);
                // Target 1 is the only value for which ConfirmPhotoActivity sends a delete. Only
                // the uri, timestamp and tid are forwarded, not the path.
                intent.putExtra("confirm_target", 1);
                intent.putExtra(EXTRA_IMAGE_URI, imageUri);
                intent.putExtra(EXTRA_IMAGE_TIMESTAMP, imageTimestamp);
                intent.putExtra(EXTRA_IMAGE_TID, imageTid);
                startActivityForResult(intent, 100);

            }
        });
    }
}
