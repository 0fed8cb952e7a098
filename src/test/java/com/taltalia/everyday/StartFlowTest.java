package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.BindingManager;
import com.taltalia.data.db.FoodSportDbHelper;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The jobs of the app's start, each from Splash or the screen the flow has reached. Shared steps
 * of the start tests: the app launched as Android launches it, each started screen
 * built from its intent, results handed back, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    BackendServer server;
    Context app;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The launcher activity, started with the package's launch intent. */
    Activity launch() {
        return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Builds the screen an intent names; the test is skipped while that screen is not in the build. */
    static Activity build(Intent intent) {
        Class<? extends Activity> type = null;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen this one starts, once the requests it waits for are answered. */
    static Intent started(Activity from) throws InterruptedException {
        TestBackend.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The screen started next, which must be the one named (screens are named, not linked: Main joins the build later). */
    static Activity next(Activity from, String screen) throws InterruptedException {
        return build(assertStarts(from, screen));
    }

    static Intent assertStarts(Activity from, String screen) throws InterruptedException {
        Intent intent = started(from);
        assertEquals("com.taltalia.everyday." + screen, intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    static void returnTo(Activity parent, Activity child) throws InterruptedException {
        TestBackend.await(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast the click leads to. */
    String toastAfter(Activity screen, int id) throws InterruptedException {
        ShadowToast.reset();
        click(screen, id);
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The code the stand-in texted to the phone, read where a tester reads it. */
    String smsCode(String phone) throws Exception {
        TestBackend.await(() -> server.find("sms", "phone", phone) != null);
        return server.find("sms", "phone", phone).getString("code");
    }

    /** Signs in as the app does, leaving a saved login. */
    UserProfile login(String phone, String password) throws InterruptedException {
        final UserProfile[] user = new UserProfile[1];
        LoginManager.getInstance().login(phone, password, app, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                user[0] = profile;
            }

            @Override
            public void onError(ApiError error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        TestBackend.await(() -> user[0] != null);
        return user[0];
    }

    /** Job 1: the shipped catalogue, a newer one downloaded and installed, then no user: login. */
    @Test
    public void startInstallsTheCatalogueAndANewerOne() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/foodsport.sql")), StandardCharsets.UTF_8);
        server.files.put("catalog2.db", script.replace("user_version = 1", "user_version = 2").getBytes(StandardCharsets.UTF_8));
        server.table("food_db_versions").put(new JSONObject().put("version", 2).put("url", server.url() + "/files/catalog2.db"));

        Activity splash = launch();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        TestBackend.await(() -> shadowOf(manager).getRequestCount() == 1);
        assertEquals(1, FoodSportDbHelper.getLocalVersion());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_download_progress_area).getVisibility());
        // DownloadManager's part: fetch the file to the destination asked for, then broadcast.
        long id = app.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE).getLong("downloadId", 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        next(splash, "LoginActivity");
        assertEquals(2, FoodSportDbHelper.getLocalVersion());
        assertEquals("更新成功", text(splash, R.id.tv_download_progress));
    }

    /** Job 6: the member signs in; the one gym is chosen by itself, the coaches loaded, then Main. */
    @Test
    public void loginRoutesToMain() throws Exception {
        Activity login = next(launch(), "LoginActivity");
        type(login, R.id.login_username_input, "13800000000");
        type(login, R.id.login_password_input, "123456");
        click(login, R.id.login_button);
        assertStarts(login, "MainActivity");
        assertEquals(1, AccountManager.getInstance().getGymId(app));
        assertFalse(BindingManager.getInstance().getCoachList(app).isEmpty());
    }
}
