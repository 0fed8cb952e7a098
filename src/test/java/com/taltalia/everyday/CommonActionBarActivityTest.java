/*
 * Checks that a CommonActionBarActivity subclass puts its own layout into the shared bar's content
 * area, shows its title in the bar, and finishes with a cancelled result when the bar's back view
 * is tapped. The nested Screen is the concrete activity, and the single test runs it through
 * Robolectric's full lifecycle before reading the bar's views.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.user.m7.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonActionBarActivityTest {

    /**
     * Concrete subclass for the test: the layout and title it sets are what the assertions look
     * for in the bar's content area and title view.
     */
    public static class Screen extends CommonActionBarActivity {
        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.activity_common);
            setTitle(R.string.app_name);
        }
    }

    @Test
    public void contentGoesBelowTheSharedBarAndBackFinishes() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        RelativeLayout content = screen.findViewById(R.id.common_content);
        // One child in common_content shows that the layout set by the subclass went into the
        // shared content area.
        assertEquals(1, content.getChildCount());
        assertEquals(screen.getString(R.string.app_name),
                ((TextView) screen.findViewById(R.id.tv_common_action_bar_title)).getText().toString());
        screen.findViewById(R.id.tv_common_action_bar_back).performClick();
        assertTrue(screen.isFinishing());
        // Tapping back sets no other result, so the code recorded for the finishing screen is
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
