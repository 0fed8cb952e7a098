package com.taltalia.everyday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start command (not a test: surefire runs it only by name): starts the backend
 * stand-in on this machine, launches the app as Android does (the launcher activity, Splash) and
 * prints each screen it reaches. With -Dphone=... -Dpassword=... it signs in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestBackend.start();
        System.out.println("Backend stand-in at " + server.url());
        Context context = RuntimeEnvironment.getApplication();
        // Android binds the per-day page to the step service running in the app's process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, StepService.class),
                Robolectric.buildService(StepService.class).create().get().onBind(new Intent()));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = follow(open(launch));
        String phone = System.getProperty("phone");
        if (screen != null && screen.findViewById(R.id.login_button) != null && phone != null) {
            ((EditText) screen.findViewById(R.id.login_username_input)).setText(phone);
            ((EditText) screen.findViewById(R.id.login_password_input)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.login_button).performClick();
            screen = follow(screen);
        }
        server.stop();
    }

    /** Follows the screens the app starts, until it stays on one for two seconds. */
    private static Activity follow(Activity screen) throws Exception {
        while (screen != null) {
            long deadline = System.currentTimeMillis() + 2000;
            while (shadowOf(screen).peekNextStartedActivity() == null) {
                if (System.currentTimeMillis() > deadline) {
                    return screen;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Activity next = open(shadowOf(screen).getNextStartedActivity());
            if (next == null) {
                return screen;
            }
            screen = next;
        }
        return null;
    }

    /** Builds the screen an intent names and prints it. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(type, intent).setup().get());
    }

    private static Activity show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.append(" | ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
