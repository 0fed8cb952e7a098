/*
 * Base activity that wraps every subclass layout in a shared shell with an action bar.
 * setContentView is overridden to inflate into the content area, and the bar's back and save
 * controls route through onClick to onBack or onComplete, which subclasses can override.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

public class CommonActionBarActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView saveIcon;
    private RelativeLayout contentLayout;
    private RelativeLayout actionBar;
    private TextView backButton;
    private TextView titleView;
    private RelativeLayout saveArea;

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Save finishes with RESULT_OK through onComplete; the left icon and the back text both
        // just finish; other ids are ignored.
        switch (view.getId()) {
            case R.id.rl_common_actionbar_save:
                onComplete(view);
                return;

            case R.id.common_action_left_icon:
            case R.id.tv_common_action_bar_back:
                onBack(view);
                return;


            default:
                return;
        }
    }

    public void onComplete(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Calls the superclass version directly, because the override below needs contentLayout,
        // which exists only after this shell is set.
        super.setContentView(R.layout.activity_common);
        contentLayout = (RelativeLayout) findViewById(R.id.common_content);
        actionBar = (RelativeLayout) findViewById(R.id.common_action_bar);
        backButton = (TextView) findViewById(R.id.tv_common_action_bar_back);
        saveIcon = (ImageView) findViewById(R.id.iv_common_actionbar_save);
        titleView = (TextView)  findViewById(R.id.tv_common_action_bar_title);
        saveArea = (RelativeLayout) findViewById(R.id.rl_common_actionbar_save);
        backButton.setOnClickListener(this);
        saveArea.setOnClickListener(this);
        // Must follow setOnClickListener, which makes the view clickable; the save area starts out
        // inert.
        saveArea.setClickable(false);
        saveIcon.setClickable(false);
    }

    @Override
    public void setContentView(int layoutId) {
        getLayoutInflater().inflate(layoutId, contentLayout);
    }

    @Override
    public void setTitle(int textId) {
        titleView.setText(textId);
    }

    /**
     * Clears the text title and adds the given view into the head area instead.
     */
    public void setTitle(View view) {
        setTitleText("");
        ((RelativeLayout) findViewById(R.id.common_action_bar_head_area)).addView(view);
    }

}
