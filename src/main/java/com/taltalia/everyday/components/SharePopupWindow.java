package com.taltalia.everyday.components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Popup with the share choices, inflated from the given layout. The screen behind it is dimmed
 * while it shows; the caller restores it with setBackgroundAlpha(activity, 1) on dismiss.
 */
public class SharePopupWindow extends PopupWindow {

    private final Activity activity;
    private final View popupView;

    public SharePopupWindow(Activity activity, int layoutRes, int width, int height, int animStyle,
                            int backgroundColor) {
        super(LayoutInflater.from(activity).inflate(layoutRes, null), width, height, true);
        this.activity = activity;
        popupView = getContentView();
        setOutsideTouchable(true);
        setAnimationStyle(animStyle);
        setBackgroundDrawable(new ColorDrawable(backgroundColor));
    }

    public View getPopupView() {
        return popupView;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        setBackgroundAlpha(activity, 0.5f);
    }

    /** Sets the alpha of the activity's window: below 1 dims it, 1 restores it. */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
