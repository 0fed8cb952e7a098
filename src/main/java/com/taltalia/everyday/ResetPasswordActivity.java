/*
 * Sets a new password. One PasswordField holds the input, and the confirm button checks it with
 * validateInput before LoginManager.resetPassword is called with its text. On success the screen
 * returns RESULT_OK to its caller, shows a toast and closes; on failure it shows the error and
 * stays open. initViews must run before bindConfirm, because the listener is attached to the
 * button that initViews finds.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.components.PasswordField;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

public class ResetPasswordActivity extends CommonActionBarFragmentActivity {
    private PasswordField newPasswordField;
    private Button confirmButton;

    private void initViews() {
        EditText newPasswordEdit = (EditText) findViewById(R.id.reset_password_new_input);
        CheckBox newPasswordCheckbox = (CheckBox) findViewById(R.id.reset_password_new_eye);
        confirmButton = (Button) findViewById(R.id.reset_password_confirm);

        // The wrapper pairs the text box with its eye check box.
        newPasswordField = new PasswordField(newPasswordEdit, newPasswordCheckbox);
    }

    private void bindConfirm() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless the field passes validation.
                if (validateInput()) {
                    LoginManager.getInstance().resetPassword(
                            newPasswordField.getText(),
                            getBaseContext(),
                            new LoginCallback() {
                                @Override
                                public void onSuccess(UserProfile userProfile) {
                                    Log.d("TAG", "修改密码成功");
                                    // RESULT_OK is set before finish so the activity that started
                                    // this one sees success in its onActivityResult.
                                    setResult(RESULT_OK);
                                    Context context = getBaseContext();
                                    // The toast is skipped when no base context is available.
                                    if (context != null)
                                        CommonUtils.showToast(
                                                context,
                                                R.string.reset_password_succeed);
                                    finish();
                                }

                                @Override
                                public void onError(ApiError error) {
                                    Log.d("TAG", "修改密码失败");
                                    // The screen stays open with the typed password still in
                                    // place, so the user can try again.
                                    CommonUtils.showRequestError(
                                            ResetPasswordActivity.this,
                                            error);
                                }
                            }
                    );
                }
            }
        });
    }

    private boolean validateInput() {
        // validate returns 0 for an acceptable password, or else the string resource id of the
        // hint, which is shown as a toast.
        int hintResourceId = newPasswordField.validate();

        if (hintResourceId == 0) return true;

        CommonUtils.showToast(getApplicationContext(), hintResourceId);

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the focused text box clears its focus and hides the keyboard. Raw
        // coordinates match the global rectangle, and the event is still passed on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm=(InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);
        setTitle(R.string.reset_password);

        // The views must be found first, because bindConfirm attaches its listener to
        // confirmButton.
        initViews();
        bindConfirm();
    }
}
