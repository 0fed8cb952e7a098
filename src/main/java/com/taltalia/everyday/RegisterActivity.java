/*
 * Signs up a new user and leads them through the steps that follow. After the form and the privacy
 * box are checked, LoginManager.register is called; on success a verification code is requested
 * and VerifyAuthcodeActivity opens. onActivityResult then chains screens by request code. Code 1
 * opens UserProfileActivity. Code 2 either goes to the main screen or, if no gym is bound yet,
 * tries to bind one. Code 5 goes to the main screen. A progress overlay covers the form while
 * register runs.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.components.LoginFormValidator;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

public class RegisterActivity extends AppCompatActivity{

    Button registerButton;
    TextView loginLink;
    /**
     * username and password are set only by validateForm, once the username and password checks
     * pass, and are then passed to register.
     */
    String username;
    String password;
    LoginFormValidator inputForm;
    /**
     * The overlay is shown while register runs and hidden again on error and in onResume.
     */
    View progressArea;

    View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateForm()) {
                progressArea.setVisibility(View.VISIBLE);
                final Activity self = RegisterActivity.this;
                LoginManager.getInstance().register(
                        username,
                        password,
                        self,
                        new LoginCallback() {
                            @Override
                            public void onSuccess(UserProfile profile) {
                                // The code is sent to the phone number from the returned profile,
                                // not to the typed username.
                                sendAuthCode(profile.getPhone());
                            }

                            @Override
                            public void onError(ApiError e) {
                                // On failure the overlay is removed so the form can be used again.
                                progressArea.setVisibility(View.GONE);
                                CommonUtils.showRequestError(self, e);
                            }
                        });
            }
        }
    };

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToLogin();
        }
    };

    private void setupBlur() {
        BlurView usernameBlurView = (BlurView) findViewById(R.id.register_username_blur);
        BlurView passwordBlurView = (BlurView) findViewById(R.id.register_password_blur);

        // Both blur views use the same radius and the same root content view as their source.
        final float radius = 10f;
        final View decorView = getWindow().getDecorView();
        final ViewGroup rootView = (ViewGroup)decorView.findViewById(android.R.id.content);
        final Drawable windowBackground = decorView.getBackground();

        usernameBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(radius);

        passwordBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(radius);
    }

    /**
     * Exactly one gym is bound automatically. Zero or several gyms, or a failed request, send the
     * user to SelectGymActivity under request code 5.
     */
    private void bindGymAndProceed(final int userId) {
        AccountManager.getInstance().fetchGyms(getBaseContext(), new GymListCallback() {
            @Override
            public void onError(ApiError e) {
                goToSelectGym();
            }

            @Override
            public void onSuccess(ArrayList<GymInfo> gyms) {
                if (gyms.size() == 1) {
                    int gymId = gyms.get(0).getId();
                    // For a single gym, the choice is saved with the user id before the card data
                    // is loaded.
                    AccountManager.getInstance().saveGym(userId, gymId, getBaseContext());
                    loadUserData(gymId);
                } else {
                    goToSelectGym();
                }
            }
        });
    }

    /**
     * Greys the tapped link's text, then opens WebViewActivity with three extras: a page address
     * built from a fixed base plus path, the title resource, and the register string as the from
     * extra.
     */
    private void openAgreement(View button, String path, int title) {
        TextView agreementLink = (TextView) button;
        agreementLink.setTextColor(CommonUtils.getColor(R.color.color_main_color_gray2, getApplicationContext()));
        Intent intent = new Intent();
        intent.putExtra("url", "https://app.example/statics/"
                + path);
        intent.putExtra("title", title);
        intent.putExtra("from", R.string.register);
        intent.setClass(RegisterActivity.this, WebViewActivity.class);
        startActivity(intent);
    }

    public void onClickUserAgreement(View view) {
        openAgreement(view, "agreement",  R.string.user_agreement);
    }

    private void sendAuthCode(String username) {
        // Only a failed code request is shown here.
        LoginManager.getInstance().sendAuthCode(username, getApplicationContext(), new LoginCallback() {
            @Override
            public void onSuccess(UserProfile user) {
            }

            @Override
            public void onError(ApiError e) {
                CommonUtils.showRequestError(RegisterActivity.this, e);
            }
        });
        // The verification screen opens right away, without waiting for the code request. It
        // carries the username and auth_type 1, and its result returns here under request code 1.
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this, VerifyAuthcodeActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("auth_type", 1);
        startActivityForResult(intent, 1);
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadUserData(int gymId) {
        // The outcome is ignored: success and error both go to the main screen, so a failed card
        // load does not block the user.
        DeviceBinder.getInstance().fetchCardPurchases(gymId, this, new DeviceListCallback() {
            @Override
            public void onSuccess(ArrayList<CardPurchase> cards) {
                goToMain();
            }

            @Override
            public void onError(ApiError e) {
                goToMain();
            }
        });
    }

    /**
     * Each check returns 0 when valid or a message string id, which is shown as a toast, and the
     * first failing check stops the method. The privacy box is checked last, after the values have
     * already been stored.
     */
    private boolean validateForm() {
        // Validate the fields
        int messageId = inputForm.validateUsername();
        if (messageId != 0) {
            CommonUtils.showToast(getApplicationContext(), messageId);
            return false;
        }

        messageId = inputForm.validatePassword();
        if (messageId != 0) {
            CommonUtils.showToast(getApplicationContext(), messageId);
            return false;
        }
        username = inputForm.getUsername();
        password = inputForm.getPassword();

        //check whether check box for privacy policy is checked
        CheckBox checkBox  =  (CheckBox) findViewById(R.id.checkBox_allow);
        if(!checkBox.isChecked()) {
            CommonUtils.showToast(getApplicationContext(), R.string.login_privacy_not_allowed);
            return false;
        }

        return true;
    }

    private void goToMain(){
        Intent result = new Intent(this, MainActivity.class);
        startActivity(result);
        // finish removes this screen so that Back from the main screen does not return to
        // registration.
        finish();
    }

    private void goToSelectGym() {
        Intent intent = new Intent(getBaseContext(), SelectGymActivity.class);
        // The screen is started for a result so that choosing a gym returns here under request
        // code 5.
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        registerButton = (Button)findViewById(R.id.register_button);
        // progressArea and the register listener are set only when the layout contains the button.
        if (registerButton != null) {
            progressArea = findViewById(R.id.rl_register_progress_area);
            registerButton.setOnClickListener(registerClickListener);
        }

        // Initialize form validator
        EditText usernameInput = (EditText) findViewById(R.id.register_username_input);
        EditText passwordInput = (EditText) findViewById(R.id.register_password_input);
        CheckBox checkBox = (CheckBox) findViewById(R.id.register_password_eye);
        inputForm = new LoginFormValidator(usernameInput, passwordInput, checkBox);

        loginLink = (TextView)findViewById(R.id.register_change_to_login);
        if (loginLink != null) loginLink.setOnClickListener(loginClickListener);

        setupBlur();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any overlay left visible by a register call when the user returns from a later
        // screen.
        progressArea.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the focused text box clears its focus and hides the keyboard; the event
        // is still passed on to the views.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, UserProfileActivity.class);
                startActivityForResult(intent, 2);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                UserProfile userProfile = LoginManager.getInstance().getUser(getBaseContext());
                int bindingStatus = AccountManager.getInstance().getBindingStatus(
                        userProfile.getId(),
                        getBaseContext());
                // A negative binding status means no gym is bound for this user, so one is bound
                // before going on. Otherwise the user goes straight to the main screen.
                if (bindingStatus < 0) {
                    bindGymAndProceed(userProfile.getId());
                } else {
                    goToMain();
                }
            }

            // Cancelling the profile step sends the new user back to the login screen.
            if (resultCode == RESULT_CANCELED) {
                goToLogin();
            }
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            goToMain();
        }
    }
}
