/*
 * Confirms booking a trial lesson with a coach and shows the result on the same screen. onCreate
 * reads the target, coach id, lesson id and optional TrialInfo from the intent and the member id
 * from AccountManager, then binds views and listeners in that order. Confirm sends
 * TrialApi.bookTrial only for target 1 or 2. On any reply the spinner and confirm button are
 * hidden and cancel is relabelled, leaving closing as the remaining action. Success sets
 * RESULT_OK, which the caller receives when the user closes the screen.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.TrialApi;
import com.taltalia.data.TrialCallback;
import com.taltalia.data.TrialInfo;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

/**
 * 体验课预约确认界面
 */
public class ConfirmReserveActivity extends AppCompatActivity {

    private Button confirmButton;
    private Button cancelButton;

    private TextView notificationView;

    private View progressView;

    /**
     * Null when the extra is absent; it is read only to choose the message for the already-booked
     * error.
     */
    private TrialInfo trialBooking;

    private Handler handler;

    private int memberId;
    private int coachId;
    private int lessonId;

    private int confirmTarget;

    private void initData() {
        handler = new Handler();

        Intent intent = getIntent();

        // Becomes -1 when missing; such a value shows no hint and does not pass the target check
        // in submitTrial.
        confirmTarget = intent.getIntExtra("confirm_target", -1);
        coachId = intent.getIntExtra("confirm_coach_id", 0);
        lessonId = intent.getIntExtra("confirm_lesson_id", 0);
        trialBooking = (TrialInfo) intent.getSerializableExtra("confirm_try");

        memberId = AccountManager.getInstance().getUserId(this);
    }

    private void showNotification(int resourceId) {
        if (notificationView != null) {
            notificationView.setText(resourceId);
        }
    }

    /**
     * 初始化
     */
    private void initViews() {
        // bindNotification runs first and shows the hint for confirmTarget at once, so initData
        // must already have set that field.
        bindNotification();
        bindButtons();
        bindProgress();
    }

    private void setCancelButtonText(int resId) {
        if (cancelButton != null) {
            cancelButton.setText(resId);
            cancelButton.setBackgroundResource(R.drawable.radius_8dp_bottom_btn_selector);
        }
    }

    private void initListeners() {
        setConfirmListener();
        setCancelListener();
    }

    private void setConfirmVisibility(int visibility) {
        if (confirmButton != null) {
            confirmButton.setVisibility(visibility);
        }
    }

    private void bindNotification() {
        notificationView = (TextView) findViewById(R.id.confirm_notification);
        showCoachBookedHint();
    }

    private void setProgressVisibility(int visibility) {
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }

    /**
     * 绑定对象
     */
    private void bindButtons() {
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    private void bindProgress() {
        progressView = findViewById(R.id.confirm_progress_par);
    }
    /**
     * 设置确认监听器
     */
    private void setConfirmListener() {
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitTrial();
            }
        });
    }
    /**
     * 设置取消监听器
     */
    private void setCancelListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    private void showCoachBookedHint() {
        // Only target 2 shows a prompt; target 1 can still submit but keeps the layout's text.
        switch (confirmTarget) {
            case 2:
                showNotification(R.string.is_confirm_coach_booked);
                break;
        }
    }

    /**
     * 试玩预约
     */
    private void submitTrial() {
        setProgressVisibility(View.VISIBLE);

        if (confirmTarget == 1 || confirmTarget == 2) {
            // Targets 1 and 2 book the same way, using the memberId and coachId read in initData.
            TrialApi.getInstance().bookTrial(memberId, coachId, this, new TrialCallback() {
                @Override
                public void onSuccess(TrialInfo trial) {
                    setProgressVisibility(View.GONE);
                    showNotification(R.string.text_try_success);
                    setCancelButtonText(R.string.text_try_confirm);
                    setConfirmVisibility(View.GONE);
                    // RESULT_OK is only recorded here; the screen stays open, and the caller gets
                    // it once onCancel or the back key finishes the activity.
                    setResult(Activity.RESULT_OK);
                }

                @Override
                public void onFailure(ApiError error) {
                    setProgressVisibility(View.GONE);
                    setCancelButtonText(R.string.text_try_confirm);

                    setConfirmVisibility(View.GONE);
                    if (error.getCode() == ApiError.ErrorCode.DAY_DATA_CID_NOT_EXIST) {
                        showNotification(R.string.text_try_cid_not_exist);
                    } else if (error.getCode() == ApiError.ErrorCode.DAY_DATA_ALREADY_BOOK_OF_180_DAY) {
                        if (trialBooking != null) {
                            if (trialBooking.getGender() == 0) {
                                if (trialBooking.isExperienced()) {
                                    showNotification(R.string.text_try_already_experience);
                                } else {
                                    showNotification(R.string.text_already_try_book);
                                }
                            } else {
                                if (trialBooking.isExperienced()) {
                                    showNotification(R.string.text_try_already_experience);
                                } else {
                                    showNotification(R.string.text_already_try_book);
                                }
                            }
                        } else {
                            showNotification(R.string.text_already_try_book);
                        }
                    } else {
                        // Unrecognised errors show the generic failure text and are also passed to
                        // CommonUtils.showRequestError.
                        showNotification(R.string.text_try_fail);
                        CommonUtils.showRequestError(ConfirmReserveActivity.this, error);
                    }
                }
            });
        }
    }
    /**
     * 取消操作
     */
    private void onCancel() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, and initViews before initListeners, because the
        // listeners are set on the buttons that bindButtons looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_reserve);

        initData();
        initViews();
        initListeners();
    }
}
