/*
 * Same action bar shell as CommonActionBarActivity, but built on FragmentActivity, with an extra
 * confirm text that routes to onConfirm. Setters let subclasses show, enable or restyle the save
 * control and change the back and confirm labels. Layouts passed to setContentView are inflated
 * into the content area under the bar.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

public class CommonActionBarFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView saveIcon;
    private TextView confirmView;
    private RelativeLayout contentLayout;
    private RelativeLayout actionBar;
    private TextView backText;
    private TextView titleView;
    private RelativeLayout saveArea;

    protected void setBackText(int textId) {
        backText.setText(textId);
    }

    /**
     * Clickability goes to the save area, which receives the clicks, while visibility goes to the
     * icon only, so the area can stay tappable with the icon hidden.
     */
    public void setSaveState(int visibility, boolean clickable) {
        saveArea.setClickable(clickable);
        saveIcon.setVisibility(visibility);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setSaveClickable(boolean clickable) {
        saveArea.setClickable(clickable);
    }

    public void setSaveIconVisibility(int visibility) {
        saveIcon.setVisibility(visibility);
    }

    public void setSaveIconResource(int id) {
        saveIcon.setImageResource(id);
    }

    public void setConfirmText(int textId) {
        confirmView.setText(textId);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Save ends with RESULT_OK, while confirm and back just finish unless overridden;
        // unmatched ids do nothing.
        switch (view.getId()) {
            case R.id.rl_common_actionbar_save:
                onComplete(view);
                break;
            case R.id.tv_common_actionbar_confirm:
                onConfirm(view);
                break;
            case R.id.common_action_left_icon:
            case R.id.tv_common_action_bar_back:
                onBack(view);
                break;
        }
    }

    public void onComplete(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onConfirm(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Bypasses this class's setContentView override, which inflates into contentLayout and so
        // needs this shell in place first.
        super.setContentView(R.layout.activity_common);
        contentLayout = (RelativeLayout) findViewById(R.id.common_content);
        actionBar = (RelativeLayout) findViewById(R.id.common_action_bar);
        backText = (TextView) findViewById(R.id.tv_common_action_bar_back);
        saveIcon = (ImageView) findViewById(R.id.iv_common_actionbar_save);
        titleView = (TextView) findViewById(R.id.tv_common_action_bar_title);
        saveArea = (RelativeLayout) findViewById(R.id.rl_common_actionbar_save);
        confirmView = (TextView) findViewById(R.id.tv_common_actionbar_confirm);
        backText.setOnClickListener(this);
        saveArea.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        // Set after setOnClickListener, which would otherwise leave the save area clickable;
        // setSaveState or setSaveClickable turn it on.
        saveArea.setClickable(false);
        saveIcon.setClickable(false);
    }

    @Override
    public void setContentView(int layoutId) {
        // Attaches the inflated layout to contentLayout, so it sits inside the shell instead of
        // replacing it.
        getLayoutInflater().inflate(layoutId, contentLayout);
    }

    @Override
    public void setTitle(int textId) {
        titleView.setText(textId);
    }

    public void setTitle(View view) {
        setTitleText("");
        ((RelativeLayout) findViewById(R.id.common_action_bar_head_area)).addView(view);
    }

}
