/*
 * Signs a member in and then routes them to whichever screen their account still needs: code
 * verification, profile setup, gym selection, or the main screen. A tap on the login button
 * validates the form, shows the progress overlay, logs in, loads the user data, and only then
 * calls routeAfterLogin. Each child screen is started for a result with its own request code.
 * onActivityResult sends codes 2 to 5 back through routeAfterLogin, so the routing reruns on the
 * stored user state until every check passes. The main screen is reached only through
 * enterMainScreen, which finishes this activity.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taltalia.data.ApiError;
import com.taltalia.data.BindingManager;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.Coach;
import com.taltalia.data.ConnectCallback;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.data.AccountManager;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.components.LoginFormValidator;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity {

    private Button loginButton;
    private RelativeLayout progressArea;
    private final Object lock = new Object();

    private ArrayList<Integer> gymIds = new ArrayList<Integer>();
    private LoginFormValidator loginFormValidator;
    private String username;
    private String password;

    /**
     * Both blur views blur the same content root with radius 10. The window background is drawn
     * beneath the blur.
     */
    private void initBlurViews() {
        BlurView usernameBlurView = (BlurView) findViewById(R.id.login_username_blur);
        BlurView passwordBlurView = (BlurView) findViewById(R.id.login_password_blur);

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        usernameBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10f);
        passwordBlurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new RenderScriptBlur(this, true))
                .blurRadius(10f);
    }

    /**
     * Picks a gym by itself only when the account has exactly one: it saves that gym for the user
     * and goes on to checkMemberBinding. A request error, an empty list, or two or more gyms all
     * open the gym selection screen. Its OK result (request code 5) re-enters routeAfterLogin.
     */
    private void bindGymAndContinue(final int userId) {
        AccountManager.getInstance().fetchGyms(getBaseContext(), new GymListCallback() {
            @Override
            public void onError(ApiError error) {
                openGymSelection();
            }

            @Override
            public void onSuccess(ArrayList<GymInfo> gymInfos) {
                if(gymInfos.size() == 1) {
                    int gymId = gymInfos.get(0).getId();
                    AccountManager.getInstance().saveGym(userId, gymId, getBaseContext());
                    checkMemberBinding(gymId);
                }else {
                    openGymSelection();
                }
            }
        });
    }

    /**
     * Both the success and the error callbacks go on to enterMainScreen, so this request never
     * blocks entry, and its purchase list is not read here.
     */
    private void checkMemberBinding(int gymId) {
        DeviceBinder.getInstance().fetchCardPurchases(gymId, this, new DeviceListCallback() {
            @Override
            public void onError(ApiError error) {
                enterMainScreen();
            }

            @Override
            public void onSuccess(ArrayList<CardPurchase> purchases) {
                enterMainScreen();
            }
        });
    }

    /**
     * The progress overlay shown here is hidden again only on a login error or in onResume. On
     * success nothing is routed until loadUserData runs its callback, so routeAfterLogin reads the
     * user only after loadUserData finishes. When the application context is null, routing is
     * skipped and the overlay stays visible.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(validateLoginInput()) {
                // Runs before every login request, so the ActivityHelper.getInstance call in the
                // success path comes after this clear.
                ActivityHelper.clear();
                progressArea.setVisibility(View.VISIBLE);
                LoginManager.getInstance().login(username, password, getApplicationContext(), new LoginCallback() {
                    @Override
                    public void onSuccess(UserProfile userProfile) {
                        Log.d("LOGIN", "Login Succeed");
                        final Context context = getApplicationContext();
                        if(context != null) {
                            ActivityHelper.getInstance(context, null).loadUserData(context, new Runnable() {
                                @Override
                                public void run() {
                                    routeAfterLogin();
                                }
                            });
                        }

                    }

                    @Override
                    public void onError(ApiError apiError) {
                        Log.d("LOGIN", "Login Failed");
                        progressArea.setVisibility(View.GONE);
                        CommonUtils.showRequestError(LoginActivity.this, apiError);
                    }
                });
            }
        }
    };

    /**
     * Checks the username first and the password only when the username passes, so at most one
     * toast appears, naming the first failure. A validator result of 0 means valid. The username
     * and password fields are assigned only when both pass and the method returns true. After a
     * failure they keep any earlier values.
     */
    private boolean validateLoginInput() {
        boolean result = false;
        int errorStrId = loginFormValidator.validateUsername();
        if(errorStrId != 0) {
            CommonUtils.showToast(getApplicationContext(), errorStrId);
        }else {
            errorStrId = loginFormValidator.validatePassword();
            if(errorStrId != 0) {
                CommonUtils.showToast(getApplicationContext(), errorStrId);
            }else {
                username = loginFormValidator.getUsername();
                password = loginFormValidator.getPassword();
                result = true;
            }
        }

        return result;
    }

    View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openRegister();
        }
    };
    /**
     * Needs only a valid username, which is sent as the phone number. The verify screen opens
     * right away with request code 1, without waiting for the code request. A failed request only
     * shows a network toast. An OK result from that screen leads to the reset password screen in
     * onActivityResult.
     */
    View.OnClickListener forgetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Context context = getApplicationContext();
            int errorStrId = loginFormValidator.validateUsername();
            if(errorStrId != 0) {
                CommonUtils.showToast(context, errorStrId);
            }else {
                final String phoneNo = loginFormValidator.getUsername();
                LoginManager.getInstance().sendAuthCode(phoneNo,
                        context, new LoginCallback() {
                    @Override
                    public void onSuccess(UserProfile userProfile) {
                        // do nothing
                    }

                    @Override
                    public void onError(ApiError apiError) {
                        CommonUtils.showToast(context, R.string.str_err_network_failure);
                    }
                });
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, VerifyAuthcodeActivity.class);
                intent.putExtra("username", phoneNo);

                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * An OK result for request code 5 returns through onActivityResult to routeAfterLogin.
     */
    private void openGymSelection() {
        Intent intent = new Intent(getBaseContext(), SelectGymActivity.class);
        startActivityForResult(intent, 5);
    }

    /**
     * Reads the stored gym id and fetches that gym's coaches before leaving. Both callbacks start
     * the main screen and finish this activity, so a failed request still lets the member in.
     */
    private void enterMainScreen() {
        final int gymId = AccountManager.getInstance().getGymId(getBaseContext());
        BindingManager.getInstance().fetchCoaches(gymId, getBaseContext(), new ConnectCallback() {
            @Override
            public void onError(ApiError apiError) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onSuccess(ArrayList<Coach> coaches, int coachId) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Finishing here removes the login screen from the back stack beneath the registration screen.
     */
    private void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Checks the loaded user in a fixed order: verification first, then an empty nickname, which
     * opens profile setup with request code 3, then gym binding, where a status below 0 means no
     * gym is bound yet. Each step that opens a child screen stops the chain here. After that
     * screen returns OK, the chain starts again from the top.
     */
    private void routeAfterLogin() {
        UserProfile userProfile
                = ActivityHelper.getInstance(this, null).getUser(this);

        // 是否验证过authcode
        if(!userProfile.getVerified()) {
            // A failed request shows its error. The verify screen opens right away with auth_type 3
            // and request code 4.
            LoginManager.getInstance().sendAuthCode(userProfile.getPhone(),
                    this.getApplicationContext(), new LoginCallback() {
                @Override
                public void onSuccess(UserProfile userProfile) {
                    // do nothing
                }

                @Override
                public void onError(ApiError apiError) {
                    CommonUtils.showRequestError(LoginActivity.this, apiError);
                }
            });
            Intent intent = new Intent(this, VerifyAuthcodeActivity.class);
            intent.putExtra("username", userProfile.getPhone());
            intent.putExtra("auth_type", 3);

            startActivityForResult(intent, 4);
        } else {
            // 是否刚刚注册
            if(userProfile.getNickname().isEmpty()) {
                Intent intent = new Intent(this, UserProfileActivity.class);
                startActivityForResult(intent,
                        3);
            } else {
                // 是否已选择场馆
                if(AccountManager.getInstance().getBindingStatus(userProfile.getId(), getBaseContext()) < 0) {
                    bindGymAndContinue(userProfile.getId());
                }else {
                    enterMainScreen();
                }
            }
        }
    }

    /**
     * A press outside the focused text field's visible bounds makes the field lose focus and hides
     * the soft keyboard. The event is still passed to super, so the tap also reaches the view
     * under it.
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
     * Only RESULT_OK results act; a cancelled child screen leaves the member on the login screen.
     * Code 1 comes from verification in the forgotten password path and opens the reset password
     * screen as code 2. Codes 2 to 5 all rerun routeAfterLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         if(resultCode == RESULT_OK) {
             Intent intent;
             switch (requestCode) {
                 case 1:
                     // Clears ActivityHelper before the reset password screen opens, as the login
                     // button does before a login request.
                     ActivityHelper.clear();

                     intent = new Intent();
                     intent.setClass(LoginActivity.this, ResetPasswordActivity.class);

                     startActivityForResult(intent, 2);
                     break;
                 case 2:
                 case 3:
                 case 4:
                 case 5:
                     routeAfterLogin();
                     break;
             }
         }
    }


    /**
     * The login, register and forget password views each get their listener only when found in the
     * layout. The form validator is built from the two inputs and the show password check box
     * before any listener can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = (Button) findViewById(R.id.login_button);
        if(loginButton != null) {
            loginButton.setOnClickListener(loginClickListener);
        }

        EditText usernameInput = (EditText) findViewById(R.id.login_username_input);
        EditText passwordInput = (EditText) findViewById(R.id.login_password_input);
        CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.login_password_eye);
        progressArea = (RelativeLayout) findViewById(R.id.rl_login_progress_area);

        this.loginFormValidator = new LoginFormValidator(usernameInput, passwordInput, showPasswordCheckBox);

        View view = this.findViewById(R.id.login_change_to_register);
        if(view != null) {
            view.setOnClickListener(registerClickListener);
        }
        view = this.findViewById(R.id.login_forget_password);
        if(view != null) {
            view.setOnClickListener(forgetPasswordClickListener);
        }

        initBlurViews();
    }

    /**
     * Hides the progress overlay each time the screen returns to the foreground, including when a
     * child screen opened by routeAfterLogin returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        progressArea.setVisibility(View.GONE);
    }
}
