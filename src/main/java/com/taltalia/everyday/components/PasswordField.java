package com.taltalia.everyday.components;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.taltalia.everyday.user.m7.R;

/**
 * One password input with its eye checkbox. The checks return the id of the hint to show, 0 when
 * the password is acceptable.
 */
public class PasswordField {

    private final EditText input;

    public PasswordField(EditText input, CheckBox eye) {
        this.input = input;
        bindEye(input, eye);
    }

    /** Ticking the eye shows the password in clear; the cursor stays at the end. */
    static void bindEye(final EditText input, CheckBox eye) {
        eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                input.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                input.setSelection(input.getText().length());
            }
        });
    }

    /** A new password: 6 to 16 characters. */
    static int checkNewPassword(String password) {
        if (password.isEmpty()) {
            return R.string.password_empty;
        }
        if (password.length() < 6 || password.length() > 16) {
            return R.string.password_length_error;
        }
        return 0;
    }

    /** The new password of the reset screen. */
    public int validate() {
        return checkPassword(2);
    }

    /** which: 1 the old password (only required), 2 a new one. */
    public int checkPassword(int which) {
        if (which == 1) {
            return getText().isEmpty() ? R.string.old_password_empty : 0;
        }
        return checkNewPassword(getText());
    }

    public String getText() {
        return input.getText().toString();
    }
}
