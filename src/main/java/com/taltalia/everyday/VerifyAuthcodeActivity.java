/*
 * Shows the phone the code went to and lets the user ask the server to send the code again.
 * Confirm sends the typed code, with the username, to the server for checking. Only a successful
 * check finishes the screen. Errors keep it open: one error code is shown as a wrong-code toast,
 * and any other goes through the shared request error display.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

/**
 * Takes the SMS code the caller had sent to "username" and checks it with the server. A right code
 * leaves the user signed in and verified (also before a password reset), and returns RESULT_OK;
 * Back returns RESULT_CANCELED.
 */
public class VerifyAuthcodeActivity extends CommonActionBarFragmentActivity {

    /**
     * Read from the intent extra "username". Resend and confirm both send it, and the heading
     * shows it.
     */
    private String username;
    private EditText codeInput;

    private final View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A resend only shows a toast on success. The typed code and the screen stay as they
            // are.
            LoginManager.getInstance().sendAuthCode(username, getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                    CommonUtils.showToast(getApplicationContext(), R.string.verify_authcode_sent);
                }

                @Override
                public void onError(ApiError error) {
                    CommonUtils.showRequestError(VerifyAuthcodeActivity.this, error);
                }
            });
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String code = codeInput.getText().toString().trim();
            // An empty code is caught here, before any request is made.
            if (code.isEmpty()) {
                CommonUtils.showToast(getApplicationContext(), R.string.verify_authcode_empty);
                return;
            }
            LoginManager.getInstance().checkAuthCode(username, code, getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(UserProfile profile) {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    // Only this error code is reported as a wrong code; every other error goes to
                    // showRequestError.
                    if (error.hasCode(ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT)) {
                        CommonUtils.showToast(getApplicationContext(), R.string.verify_authcode_wrong);
                    } else {
                        CommonUtils.showRequestError(VerifyAuthcodeActivity.this, error);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_authcode);
        setTitle(R.string.verify_authcode);

        username = getIntent().getStringExtra("username");
        ((TextView) findViewById(R.id.verify_authcode_phone)).setText(getString(R.string.verify_authcode_sent_to, username));
        codeInput = (EditText) findViewById(R.id.verify_authcode_input);
        findViewById(R.id.verify_authcode_resend).setOnClickListener(resendClickListener);
        findViewById(R.id.verify_authcode_confirm).setOnClickListener(confirmClickListener);
    }
}
