/*
 * Shows the signed-in user's phone number as a QR code, built with the QRGen library from the user
 * that ActivityHelper holds. Tapping the background closes the screen.
 */
package com.taltalia.everyday;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.user.m7.R;

import net.glxn.qrgen.android.QRCode;

public class MyQrCodeActivity extends AppCompatActivity {
    private ImageView backgroundImage;
    private ImageView qrCodeImage;


    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.img_qr_background);
        // Any tap on the background image closes the screen.
        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        qrCodeImage = (ImageView) findViewById(R.id.iv_my_qr_code);

        ActivityHelper helper = ActivityHelper.getInstance(this, null);
        // The code is generated once, when the screen is created, from the phone number as it is
        // at that moment.
        Bitmap qrCode = QRCode.from(helper.getUser(this).getPhone()).bitmap();
        qrCodeImage.setImageBitmap(qrCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr_code);
        initViews();
    }
}
