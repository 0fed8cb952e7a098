/*
 * Lets the user pick one of five training goals, numbered 1 to 5, and save it. initTarget builds a
 * new UserProfile from the stored user. Tapping a goal updates that object and the on-screen
 * selection through selectTrainType. Confirm hands the object to ActivityHelper.saveTarget and
 * closes the screen once the save is reported. The starting highlight comes from the stored
 * profile in updateSelection, while the title and head image come from target.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.data.UserProfile;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;

public class MyTargetActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView headImage;
    private TextView titleText;
    private TextView multiFunctionTrainView;
    private TextView resistTrainView;
    private TextView recoveryTrainView;
    private TextView hiitTrainView;
    private TextView localMouldingTrainView;
    private Button confirmButton;

    /**
     * target is built from the stored user. Goal taps change this object, and saveTarget sends it.
     */
    private UserProfile target;

    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click on the display area itself leaves the screen open; a click on any other view
            // using this listener closes it.
            if (v.getId() != R.id.my_target_display_area) finish();
        }
    };

    /**
     * Maps a goal number to its name string: 1 to 5 give the five training names, and any other
     * value gives the not-set text.
     */
    public static int trainNameResId(int trainType) {
        switch (trainType) {
            case 1:
                return R.string.multi_function_train;
            case 2:
                return R.string.resist_train;
            case 3:
                return R.string.recovery_train;
            case 4:
                return R.string.HIIT_train;
            case 5:
                return R.string.local_moulding_train;
            default:
                return R.string.body_target_not_set;
        }
    }

    private void initTarget() {
        ActivityHelper helper = ActivityHelper.getInstance(getBaseContext(), null);
        target = new UserProfile(helper.getUser(getBaseContext()));
    }

    /**
     * 选择训练类型时，将其它的训练类型设置为未选中状态
     * 如果有选中的训练类型，将它在本地维护为这一类型。
     */
    private void selectTrainType(TextView v) {
        // Only the view that matches the goal currently held in target is cleared, so this depends
        // on the highlight matching target. A goal outside 1 to 5 clears nothing.
        switch (target.getTarget()) {
            case 1:
                multiFunctionTrainView.setSelected(false);
                break;
            case 2:
                resistTrainView.setSelected(false);
                break;
            case 3:
                recoveryTrainView.setSelected(false);
                break;
            case 4:
                hiitTrainView.setSelected(false);
                break;
            case 5:
                localMouldingTrainView.setSelected(false);
                break;
        }

        v.setSelected(true);

        // The goal number comes from the tapped view's id. For example, tapping the recovery view
        // sets 3, which trainNameResId maps back to the recovery name.
        switch (v.getId()) {
            case R.id.tv_target_multi_function_train:
                target.setTarget(1);
                break;
            case R.id.tv_target_resist_train:
                target.setTarget(2);
                break;
            case R.id.tv_target_recovery_train:
                target.setTarget(3);
                break;
            case R.id.tv_target_HIIT_train:
                target.setTarget(4);
                break;
            case R.id.tv_target_local_moulding_train:
                target.setTarget(5);
                break;
        }
    }

    private void showTitle(UserProfile profile) {
        // The title string is a format pattern whose placeholder receives the nickname.
        titleText.setText(
                String.format(
                        getResources().getString(R.string.text_target_title_not_coach),
                        profile.getNickname()));
    }

    private void refreshTarget() {
        // The head image is loaded through BitmapCache from the profile's image path and image
        // fields into headImage.
        BitmapCache.getInstance().displayImage(
                target.getImgPath(),
                target.getImg(),
                getBaseContext(),
                headImage);
        showTitle(target);
    }

    private void bindClickListeners() {
        multiFunctionTrainView.setOnClickListener(this);
        resistTrainView.setOnClickListener(this);
        recoveryTrainView.setOnClickListener(this);
        hiitTrainView.setOnClickListener(this);
        localMouldingTrainView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        headImage = (ImageView) findViewById(R.id.target_user_head);

        titleText = (TextView) findViewById(R.id.tv_set_target_static);

        multiFunctionTrainView =
                (TextView) findViewById(R.id.tv_target_multi_function_train);
        resistTrainView =
                (TextView) findViewById(R.id.tv_target_resist_train);

        recoveryTrainView =
                (TextView) findViewById(R.id.tv_target_recovery_train);
        hiitTrainView =
                (TextView) findViewById(R.id.tv_target_HIIT_train);

        localMouldingTrainView =
                (TextView) findViewById(R.id.tv_target_local_moulding_train);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        // This call comes only after all five goal views are found, because it sets their selected
        // state.
        updateSelection();
    }

    private void updateSelection() {
        // Everything is cleared first, so exactly one goal ends up selected, or none when the
        // stored value is outside 1 to 5.
        multiFunctionTrainView.setSelected(false);
        resistTrainView.setSelected(false);
        recoveryTrainView.setSelected(false);
        hiitTrainView.setSelected(false);
        localMouldingTrainView.setSelected(false);

        ActivityHelper helper = ActivityHelper.getInstance(getBaseContext(), null);
        // The stored user is read here, not target, so the highlight shows the last saved goal.
        UserProfile profile = helper.getUser(getBaseContext());
         switch(profile.getTarget()) {
            case 1:
                multiFunctionTrainView.setSelected(true);
                break;
            case 2:
                resistTrainView.setSelected(true);
                break;
            case 3:
                recoveryTrainView.setSelected(true);
                break;
            case 4:
                hiitTrainView.setSelected(true);
                break;
            case 5:
                localMouldingTrainView.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void saveTarget() {
        ActivityHelper helper = ActivityHelper.getInstance(getBaseContext(), null);
        // finish waits for onSaved, so the screen stays open until the save is reported. The last
        // argument is passed as null.
        helper.saveTarget(target, this, new ActivityHelper.SaveCallback() {
            @Override
            public void onSaved(UserProfile profile) {
                finish();
            }
        }, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_target_multi_function_train:
            case R.id.tv_target_resist_train:
            case R.id.tv_target_recovery_train:
            case R.id.tv_target_HIIT_train:
            case R.id.tv_target_local_moulding_train:
                // All five goal views share one branch, and selectTrainType tells them apart by
                // id.
                selectTrainType((TextView) v);
                break;
            case R.id.btn_confirm:
                saveTarget();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_target);

        View background = findViewById(R.id.img_background);
        // The listener is attached only when the layout has a background view.
        if(background != null)
            background.setOnClickListener(backgroundClickListener);
        // target must exist before refreshTarget runs and before any goal tap reaches
        // selectTrainType, so initTarget runs first.
        initTarget();
        findViews();
        bindClickListeners();

        refreshTarget();
    }
}
