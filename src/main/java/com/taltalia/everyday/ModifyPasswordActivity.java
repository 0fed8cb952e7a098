/*
 * Lets a signed-in user change their password. Two PasswordField wrappers hold the old and new
 * inputs, and tapping confirm runs validateInputs before LoginManager.changePassword is called
 * with the values it stored. On success a toast is shown and the screen closes; on failure the
 * error is shown and the form stays open. A press outside a focused text box drops its focus and
 * hides the keyboard.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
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

public class ModifyPasswordActivity extends CommonActionBarFragmentActivity {

    private PasswordField oldPasswordField;
    private PasswordField newPasswordField;
    private Button confirmButton;
    /**
     * Both fields are set only by validateInputs, and only after both checks pass, so the confirm
     * listener always sends values that were just checked.
     */
    private String oldPassword;
    private String newPassword;

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent when either field fails its check, because validateInputs has
            // already shown the reason.
            if (validateInputs()) {
                LoginManager.getInstance().changePassword(
                        oldPassword,
                        newPassword,
                        getApplicationContext(),
                        new LoginCallback() {
                            @Override
                            public void onSuccess(UserProfile userProfile) {
                                // The toast uses the application context, which outlives this
                                // activity once finish closes it.
                                CommonUtils.showToast(getApplicationContext(), R.string.modify_password_succeed);
                                finish();
                            }

                            @Override
                            public void onError(ApiError e) {
                                // The error is shown against the activity itself, and the form
                                // stays open so the user can try again.
                                CommonUtils.showRequestError(ModifyPasswordActivity.this, e);
                            }
                        });
            }
        }
    };

    private boolean validateInputs() {
        // checkPassword returns 0 when the text passes, or else the string resource id of a hint
        // to show. The old field is checked first, so when both fields are wrong only the old
        // field's hint appears.
        int passwordTip = oldPasswordField.checkPassword(1);
        if (passwordTip != 0) {
            CommonUtils.showToast(getApplicationContext(), passwordTip);
            return false;
        }

        passwordTip = newPasswordField.checkPassword(2);
        if (passwordTip != 0) {
            CommonUtils.showToast(getApplicationContext(), passwordTip);
            return false;
        }

        // All the rules satisfied
        oldPassword = oldPasswordField.getText();
        newPassword = newPasswordField.getText();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the press that starts a gesture is checked, so a drag that begins inside the box
        // does not hide the keyboard partway through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen positions, like the global visible rectangle, so a
                // tap inside the focused box keeps the keyboard open.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm=(InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // The event is always passed on, so the touched view still gets its click after the
        // keyboard is hidden.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_password);
        setTitle(R.string.modify_password);
        setBackText(R.string.my_per_day);

        // Each PasswordField is given its text box and the eye check box beside it.
        EditText oldPassword = (EditText) findViewById(R.id.modify_password_old_input);
        CheckBox oldEye = (CheckBox) findViewById(R.id.modify_password_old_eye);
        oldPasswordField = new PasswordField(oldPassword, oldEye);

        EditText newPassword = (EditText) findViewById(R.id.modify_password_new_input);
        CheckBox newEye = (CheckBox) findViewById(R.id.modify_password_new_eye);
        newPasswordField = new PasswordField(newPassword, newEye);

        confirmButton = (Button) findViewById(R.id.modify_password_confirm);
        confirmButton.setOnClickListener(confirmClickListener);
    }
}
