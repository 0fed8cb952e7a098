/*
 * Inflates dialog_update in onCreate and keeps its message text and two buttons, which callers
 * then fill and wire through the setters and getters.
 */
package com.taltalia.everyday.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

/**
 * A two-button message dialog. Its views exist once the dialog is created (create() or show()),
 * so callers set the message and the button listeners after that.
 */
public class UpdateDialog extends Dialog {

    /**
     * Null until onCreate runs, so calling setMessage or setMessageText before create() or show()
     * throws a NullPointerException.
     */
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        messageView = (TextView) findViewById(R.id.tv_update_dialog_message);
        confirmButton = (Button) findViewById(R.id.btn_update_dialog_confirm);
        cancelButton = (Button) findViewById(R.id.btn_update_dialog_cancel);
    }

    /**
     * Takes a string resource id, which setText looks up; setMessageText takes the text itself.
     */
    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setMessageText(CharSequence text) {
        messageView.setText(text);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * No click listener is set here, so neither button does anything, dismissing included, until a
     * caller sets one.
     */
    public Button getConfirmButton() {
        return confirmButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
