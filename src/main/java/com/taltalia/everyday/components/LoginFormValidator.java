package com.taltalia.everyday.components;

import android.widget.CheckBox;
import android.widget.EditText;

import com.taltalia.everyday.user.m7.R;

/**
 * The phone and password fields of the login and register forms. The validators return the id of
 * the string to show, 0 when the field is fine; the eye checkbox shows the password in clear.
 */
public class LoginFormValidator {

    private final EditText usernameInput;
    private final EditText passwordInput;

    public LoginFormValidator(EditText usernameInput, EditText passwordInput, CheckBox eye) {
        this.usernameInput = usernameInput;
        this.passwordInput = passwordInput;
        PasswordField.bindEye(passwordInput, eye);
    }

    /** A mobile number: 11 digits starting with 1. */
    public int validateUsername() {
        String username = getUsername();
        if (username.isEmpty()) {
            return R.string.login_username_empty;
        }
        if (!username.matches("1\\d{10}")) {
            return R.string.login_username_format_error;
        }
        return 0;
    }

    public int validatePassword() {
        return PasswordField.checkNewPassword(getPassword());
    }

    public String getUsername() {
        return usernameInput.getText().toString().trim();
    }

    public String getPassword() {
        return passwordInput.getText().toString();
    }
}
