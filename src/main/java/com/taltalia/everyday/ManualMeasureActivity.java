/*
 * Lets the user type a weight, fat ratio and muscle ratio, checks them, and uploads them as one
 * measurement record for the user id passed in the intent. The values are held as scaled integers.
 * The launching intent must carry a user height, or the screen closes at once. Tapping a row
 * focuses its field and shows the keyboard. A valid submit builds a BodyReport, converts it with
 * toRecord and uploads it, and both upload outcomes finish with RESULT_OK.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.taltalia.data.ApiError;
import com.taltalia.data.MeasureCallback;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.everyday.body.BodyReport;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

public class ManualMeasureActivity extends CommonActionBarFragmentActivity {
    private final String logTag = "MANUAL_MEASURE";

    private EditText weightInput;
    private EditText fatInput;
    private EditText muscleInput;

    private int userHeight;
    /**
     * The entered weight times 1000, holding one decimal of the input.
     */
    private int weight;
    /**
     * The entered fat ratio times 10, truncated; muscleRatio uses the same scale.
     */
    private int fatRatio;
    private int muscleRatio;
    /**
     * User id from the "measure_uid" extra, 0 when missing. It is used both for toRecord and for
     * the upload.
     */
    private int measureUid;

    private Button confirmButton;
    private void bindInputs() {
        this.weightInput
                = (EditText)findViewById(R.id.measure_manually_weight_edit);
        this.fatInput
                = (EditText)findViewById(R.id.measure_manually_fat_ratio_edit);
        this.muscleInput
                = (EditText)findViewById(R.id.measure_manually_muscle_ratio_edit);

        View view
                = findViewById(R.id.measure_manually_weight_group);
        if(view != null) {
            view.setOnClickListener(focusListener);
        }
        view = findViewById(R.id.measure_manually_fat_ratio_group);
        if(view != null) {
            view.setOnClickListener(focusListener);
        }
        view = findViewById(R.id.measure_manually_muscle_ratio_group);
        if(view != null) {
            view.setOnClickListener(focusListener);
        }
    }

    /**
     * Maps each tapped row to its field, falling back to the weight field for any other id. The
     * keyboard is shown only if the field actually takes focus.
     */
    View.OnClickListener focusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText targetInput = weightInput;
            switch (view.getId()) {
                case R.id.measure_manually_weight_group:
                    targetInput = weightInput;
                    break;
                case R.id.measure_manually_fat_ratio_group:
                    targetInput = fatInput;
                    break;
                case R.id.measure_manually_muscle_ratio_group:
                    targetInput = muscleInput;
                    break;
            }
            if(targetInput.requestFocus()) {
                Log.d(logTag, "focus gotten");
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(targetInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * Returns 0 when all values pass, otherwise the message id of the first failure. An empty
     * field counts as 0, so an empty weight fails while empty ratios pass; a field that is no
     * number, such as a lone ".", fails. Weight must be above 30.0 and at most 500.0; ratios must
     * be 0.0 to 99.9.
     */
    private int validateInputs() {
        int resId = 0;
        if(weightInput.getText().toString().isEmpty()) {
            weight = 0;
        }else {
            try {
                // Scaling by 10 and truncating before the multiply by 100 keeps one decimal: 65.57
                // gives 655, then 65500, which passes the range check below.
                weight =(int) (Double.valueOf(weightInput.getText().toString()) * 10)
                        * 100;
            } catch (NumberFormatException e) {
                return R.string.weight_invalid;
            }
        }
        if(weight <= 30000 || weight > 500000) {
            resId = R.string.weight_invalid;
            return resId;
        }
        if(fatInput.getText().toString().isEmpty()){
            fatRatio = 0;
        }else {
            try {
                // Truncation drops extra decimals: 18.57 gives 185.
                fatRatio =(int) (Double.valueOf(fatInput.getText().toString()) * 10);
            } catch (NumberFormatException e) {
                return R.string.fat_ratio_invalid;
            }
        }
        // For example, -0.5 gives -5 and fails, 99.99 gives 999 and passes, and 100 gives 1000 and
        // fails.
        if(fatRatio < 0 || fatRatio >= 1000) {
            resId = R.string.fat_ratio_invalid;
            return resId;
        }
        if(muscleInput.getText().toString().isEmpty()) {
            muscleRatio = 0;
        } else {
            try {
                muscleRatio = (int)(Double.valueOf(muscleInput.getText().toString()) * 10);
            } catch (NumberFormatException e) {
                return R.string.muscle_ratio_invalid;
            }
        }
        if(muscleRatio < 0 || muscleRatio >= 1000) {
            resId = R.string.muscle_ratio_invalid;
            return resId;
        }

        return resId;
    }

    /**
     * The button is disabled at once so a second tap cannot start another upload. It is re-enabled
     * only when validation fails, after the failing message is shown. After a valid submit the
     * screen closes with RESULT_OK whether the upload succeeds or fails, so the caller cannot tell
     * the two apart from the result code.
     */
    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setEnabled(false);

            int resId = validateInputs();
            if(resId == 0) {
                Log.d(logTag, String.format("Weight: %d, Fat: %d, Muscle: %d",
                        weight, fatRatio, muscleRatio));

                BodyReport report
                        = new BodyReport("00:00:00:00:00:00",
                        weight, userHeight, fatRatio, muscleRatio);

                MeasureRecord measureRecord
                        = report.toRecord(measureUid);

                MeasureUploader.getInstance().uploadRecord(measureUid, measureRecord, getBaseContext(), new MeasureCallback() {
                    @Override
                    public void onError(ApiError apiError) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onSuccess(ArrayList<MeasureRecord> measureRecords) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } else {
                CommonUtils.showToast(getBaseContext(), resId);
                view.setEnabled(true);
            }

        }
    };

    /**
     * A press outside the focused field hides the keyboard. The event still goes on to super, so
     * tapping another row still focuses that row's field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        /*
         * 点击空白位置 隐藏软键盘
         */
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * A missing or zero height shows a toast and closes before any views are bound, so no
     * listeners are attached. Otherwise the inputs and row listeners are bound first, and then the
     * confirm button gets the submit listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_measure);

        setTitle(R.string.measure_manually);
        setBackText(R.string.body_detail);

        Intent intent = getIntent();
        measureUid = intent.getIntExtra("measure_uid", 0);
        userHeight = intent.getIntExtra("measure_user_height", 0);

        if(userHeight == 0) {
            CommonUtils.showToast(this.getBaseContext(), R.string.get_user_height_failed);
            finish();
            return;
        }

        bindInputs();

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        if(confirmButton != null) {
            confirmButton.setOnClickListener(submitListener);
        }
    }
}
