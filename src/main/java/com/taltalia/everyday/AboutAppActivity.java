/*
 * Shows the installed version name, prefixed with "V", inside a formatted string resource, and
 * closes when the background image is tapped.
 */
package com.taltalia.everyday;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

public class AboutAppActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        versionText = (TextView)findViewById(R.id.version_version_text);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            // For versionName 1.2.3 the value passed to the format is V1.2.3. If the package
            // lookup fails, the text stays as the layout defines it.
            String versionName = "V"+packageInfo.versionName;
            versionText.setText(String.format(getString(R.string.str_version_tag),versionName));
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        findViewById(R.id.version_img_background).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
