/*
 * Drives the app's start screens end to end under Robolectric, against a fresh test backend for
 * each test. Each test launches or builds a screen, types and clicks through it, then follows the
 * intent that screen starts next. It builds the next screen from that intent, so the flow
 * continues as Android would run it. A child screen hands its result back to its parent through
 * returnTo, which waits for the child to finish first. Network waits go through TestBackend.await,
 * and the backend's tables, files and sms records are read to check what the app sent.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.data.WaterRepository;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiError;
import com.taltalia.data.BindingManager;
import com.taltalia.data.db.FoodSportDbHelper;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

/**
 * The app's start flows, each from Splash or the screen the flow has reached. Shared steps
 * of the start tests: the app launched as Android launches it, each started screen
 * built from its intent, results handed back, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * Replaced in secondStartUsesTheSavedLogin by a new server, so stopBackend stops whichever
     * server is current at the end of the test.
     */
    BackendServer server;
    Context app;

    @Before
    public void startBackend() throws Exception {
        // Started before each test, so every test begins with the backend's users and tables as
        // they are on start; the tests rely on users there such as id 1 with phone 13800000000 and
        // id 4 with 13800000004.
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The launcher activity, started with the package's launch intent. */
    Activity launch() {
        // Uses the package's launch intent rather than naming Splash, so the test starts whichever
        // activity the manifest marks as launcher.
        return build(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Builds the screen an intent names; the test is skipped while that screen is not in the build. */
    static Activity build(Intent intent) {
        Class<? extends Activity> type = null;
        try {
            // Resolves the class by name from the intent's component. A screen class absent from
            // the build throws ClassNotFoundException, which assumeNoException turns into a
            // skipped test rather than a failure.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(e);
        }
        // setup() runs create, start, post-create and resume and makes the screen visible, so the
        // returned screen is already showing and has begun any requests it makes on start.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen this one starts, once the requests it waits for are answered. */
    static Intent started(Activity from) throws InterruptedException {
        // Peeks first, so the wait does not consume the intent; getNextStartedActivity then
        // removes it, so the next call returns the screen started after this one.
        TestBackend.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The screen started next, which must be the one named (screens are named, not linked: Main joins the build later). */
    static Activity next(Activity from, String screen) throws InterruptedException {
        return build(assertStarts(from, screen));
    }

    static Intent assertStarts(Activity from, String screen) throws InterruptedException {
        Intent intent = started(from);
        // Compares against the full name built from the package prefix, so callers pass the simple
        // class name, such as LoginActivity.
        assertEquals("com.taltalia.everyday." + screen, intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the screen to finish and hands its result to the screen that started it. */
    static void returnTo(Activity parent, Activity child) throws InterruptedException {
        // Reading the result before the child finishes could pick up a result code that is not yet
        // set, so this waits for finishing first.
        TestBackend.await(child::isFinishing);
        // The child's own intent is passed as the request so that it matches what the parent
        // started; the parent's result handling then decides which screen comes next.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        // performClick runs the click listener synchronously; any request the listener starts is
        // answered later, which is why callers wait afterwards.
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast the click leads to. */
    String toastAfter(Activity screen, int id) throws InterruptedException {
        // Resets first, so a toast left by an earlier step cannot satisfy the wait below.
        ShadowToast.reset();
        click(screen, id);
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The code the stand-in texted to the phone, read where a tester reads it. */
    String smsCode(String phone) throws Exception {
        // The wait covers the code request still being in flight when the code screen opens; the
        // code is read from the backend's sms table by phone.
        TestBackend.await(() -> server.find("sms", "phone", phone) != null);
        return server.find("sms", "phone", phone).getString("code");
    }

    /** Signs in as the app does, leaving a saved login. */
    UserProfile login(String phone, String password) throws InterruptedException {
        // A one-element array lets both the anonymous callback and the await lambda share the
        // profile.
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

    /** The shipped catalogue, a newer one downloaded and installed, then no user: login. */
    @Test
    public void startInstallsTheCatalogueAndANewerOne() throws Exception {
        // Must run before launch, so the version check Splash makes on start already sees version
        // 2.
        serveNewerCatalogue();

        Activity splash = launch();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One request in the manager means Splash has compared versions and enqueued the catalogue
        // download.
        TestBackend.await(() -> shadowOf(manager).getRequestCount() == 1);
        // The shipped catalogue, version 1, is still installed while the download is pending, and
        // the progress area is shown meanwhile.
        assertEquals(1, FoodSportDbHelper.getLocalVersion());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_download_progress_area).getVisibility());
        finishCatalogueDownload(manager);

        next(splash, "LoginActivity");
        // Version 2 is reported only after the downloaded file was written and the completion
        // broadcast handled.
        assertEquals(2, FoodSportDbHelper.getLocalVersion());
        // Splash is read after it has moved on, so its progress text must already be the success
        // text by the time it starts login.
        assertEquals("更新成功", text(splash, R.id.tv_download_progress));
    }

    private void serveNewerCatalogue() throws Exception {
        // Reuses the shipped SQL script and changes only user_version from 1 to 2, so the served
        // catalogue differs from the shipped one just in its version.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/foodsport.sql")), StandardCharsets.UTF_8);
        server.files.put("catalog2.db", script.replace("user_version = 1", "user_version = 2").getBytes(StandardCharsets.UTF_8));
        // The version row points at the file just stored, so the app's check sees version 2 and
        // downloads from that URL.
        server.table("food_db_versions").put(new JSONObject().put("version", 2).put("url", server.url() + "/files/catalog2.db"));
    }

    /** DownloadManager's part: fetch the file to the destination asked for, then broadcast. */
    private void finishCatalogueDownload(DownloadManager manager) throws Exception {
        // Splash keeps the id of its download in this preference; 0 is returned when nothing was
        // stored.
        long id = app.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE).getLong("downloadId", 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // Fetches the requested URL from the test backend, because the shadow manager performs no
        // download itself.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast, so any query the receiver makes about this
        // request already sees success.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** The member away while the newer catalogue downloads: back on Splash, it goes on to login. */
    @Test
    public void startGoesOnAfterADownloadThatEndedWhileAway() throws Exception {
        serveNewerCatalogue();

        // Robolectric numbers downloads from 0, which Splash takes for none; a phone's start at 1.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued first so it takes id 0. The catalogue download then gets id 1, which Splash
        // treats as a real id; hence the wait below is for a count of 2.
        manager.enqueue(new DownloadManager.Request(Uri.parse(server.url() + "/files/goods1.png")));
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        TestBackend.await(() -> shadowOf(manager).getRequestCount() == 2);
        // Paused and stopped, so the completion broadcast arrives while Splash is not in the
        // foreground.
        splash.pause().stop();
        finishCatalogueDownload(manager);
        // Idling the main looper delivers the broadcast and any work it posts before Splash comes
        // back.
        shadowOf(getMainLooper()).idle();

        // Splash must notice the finished download on coming back and go on to login.
        splash.restart().resume();
        next(splash.get(), "LoginActivity");
        assertEquals(2, FoodSportDbHelper.getLocalVersion());
    }

    /** The member signs in; the one gym is chosen by itself, the coaches and water loaded, then Main. */
    @Test
    public void loginRoutesToMain() throws Exception {
        // The day start comes from the app's own helper, so the stored timestamps fall on the same
        // days the app's queries use.
        long today = CommonUtils.getTodayStartMillis();
        // 14 * 24 * 3600 = 1,209,600 fits an int; multiplying by 1000L makes the product a long,
        // 1,209,600,000 ms, so it cannot overflow.
        long twoWeeksAgo = today - 14 * 24 * 3600 * 1000L;
        // The backend takes timestamps in seconds, hence the division by 1000. Both rows belong to
        // uid 1, the member who logs in below with 13800000000.
        server.table("waters").put(new JSONObject().put("uid", 1).put("value", 600).put("timestamp", today / 1000))
                .put(new JSONObject().put("uid", 1).put("value", 1200).put("timestamp", twoWeeksAgo / 1000));
        Activity login = next(launch(), "LoginActivity");
        type(login, R.id.login_username_input, "13800000000");
        type(login, R.id.login_password_input, "123456");
        click(login, R.id.login_button);
        // The checks below run as soon as MainActivity is started, so the gym, the coaches and the
        // water must all be stored before the app starts it.
        assertStarts(login, "MainActivity");
        // Gym 1 is kept although no list was shown, because this member has a single gym.
        assertEquals(1, AccountManager.getInstance().getGymId(app));
        assertFalse(BindingManager.getInstance().getCoachList(app).isEmpty());
        // The member's water at the backend is in the cache that the per-day card and the week chart read.
        assertEquals(600, WaterRepository.getInstance().getDayWaters(today, app).get(0).getValue());
        assertEquals(1200, WaterRepository.getInstance().getWaterRecords(twoWeeksAgo, today, app).get(0).getValue());
    }

    /**
     * The start's routing, one step at a time: an unverified, nameless member's saved login opens the
     * code check (auth_type 3), then the profile, then the gym choice; leaving that goes to login.
     */
    @Test
    public void startRoutesOneStepAtATime() throws Exception {
        // Logs in outside the screens, so a saved login exists before Splash launches.
        login("13800000004", "123456");
        Activity splash = launch();
        Activity verify = next(splash, "VerifyAuthcodeActivity");
        assertEquals(3, verify.getIntent().getIntExtra("auth_type", 0));
        // Idling, then finding no second started screen, shows Splash waits for the code screen's
        // result before routing on.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(text(verify, R.id.verify_authcode_phone).contains("13800000004"));
        type(verify, R.id.verify_authcode_input, smsCode("13800000004"));
        click(verify, R.id.verify_authcode_confirm);
        // Splash, not the code screen, receives the result and starts the next step itself.
        returnTo(splash, verify);

        Activity profile = next(splash, "UserProfileActivity");
        type(profile, R.id.user_profile_nickname, "Zhou");
        click(profile, R.id.user_profile_save);
        returnTo(splash, profile);
        // Checks the backend row rather than the screen, to confirm the nickname was sent.
        assertEquals("Zhou", server.find("users", "id", 4).getString("nickname"));

        Activity gyms = next(splash, "SelectGymActivity");
        // Back leaves the gym list without a choice, and the routing then falls back to login.
        gyms.onBackPressed();
        returnTo(splash, gyms);
        next(splash, "LoginActivity");
    }

    /** The code request refused: login, a start with the saved login and register each say so on the code screen's way. */
    @Test
    public void codeNotSentIsShown() throws Exception {
        // Every code request fails with status 500, so each path that asks for a code gets an
        // error reply.
        server.route("/sms/send", call -> {
            throw new BackendServer.Refusal(500, "DAY_DATA_FAIL");
        });
        Activity login = next(launch(), "LoginActivity");
        type(login, R.id.login_username_input, "13800000004");
        type(login, R.id.login_password_input, "123456");
        // Reset before the click, so the toast checked in assertCodeNotSent comes from this
        // attempt.
        ShadowToast.reset();
        click(login, R.id.login_button);
        assertCodeNotSent(login);

        // assertCodeNotSent resets toasts at its end, so this launch's toast is checked on its
        // own.
        assertCodeNotSent(launch());

        // Register is built directly instead of being reached from login.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_username_input, "13900000002");
        type(register, R.id.register_password_input, "secret2");
        // The box must be ticked, otherwise the register button shows the privacy text instead of
        // asking for a code (see formsShowWhatIsWrong).
        click(register, R.id.checkBox_allow);
        click(register, R.id.register_button);
        assertCodeNotSent(register);
    }

    /** The code screen opens, and the failed request's text shows. */
    void assertCodeNotSent(Activity from) throws InterruptedException {
        // The code screen is started even though the code request failed; the toast then reports
        // the failure with the network-failure text.
        assertStarts(from, "VerifyAuthcodeActivity");
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.str_err_network_failure), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** Register, the code (auth_type 1), the profile, the gym, then Main. */
    @Test
    public void registerLeadsToMain() throws Exception {
        Activity login = next(launch(), "LoginActivity");
        click(login, R.id.login_change_to_register);
        Activity register = next(login, "RegisterActivity");
        // Switching to register finishes login, so register becomes the parent that receives the
        // later results.
        assertTrue(login.isFinishing());
        type(register, R.id.register_username_input, "13900000001");
        type(register, R.id.register_password_input, "secret1");
        // The eye toggle drops the password transformation, so the typed password shows as plain
        // text.
        click(register, R.id.register_password_eye);
        assertFalse(((EditText) register.findViewById(R.id.register_password_input)).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        click(register, R.id.checkBox_allow);
        click(register, R.id.register_button);

        Activity verify = next(register, "VerifyAuthcodeActivity");
        assertEquals(1, verify.getIntent().getIntExtra("auth_type", 0));
        type(verify, R.id.verify_authcode_input, smsCode("13900000001"));
        click(verify, R.id.verify_authcode_confirm);
        returnTo(register, verify);
        Activity profile = next(register, "UserProfileActivity");
        type(profile, R.id.user_profile_nickname, "Qian");
        click(profile, R.id.user_profile_save);
        returnTo(register, profile);
        Activity gyms = next(register, "SelectGymActivity");
        // The list fills once the gyms request is answered. Two gyms means the member must choose,
        // unlike the single-gym member in loginRoutesToMain.
        TestBackend.await(() -> ((ListView) gyms.findViewById(R.id.select_gym_list)).getCount() == 2);
        // Picks the second gym, at position 1.
        shadowOf((ListView) gyms.findViewById(R.id.select_gym_list)).performItemClick(1);
        returnTo(register, gyms);
        assertStarts(register, "MainActivity");
        JSONObject user = server.find("users", "phone", "13900000001");
        assertTrue(user.getBoolean("is_verified"));
        // The binding status kept locally for the new user's id is 2 once the gym is chosen.
        assertEquals(2, AccountManager.getInstance().getBindingStatus(user.getInt("id"), app));
    }

    /** Every field and a square avatar, saved on the server and locally; Back cancels. */
    @Test
    public void profileSavesEveryFieldAndTheAvatar() throws Exception {
        login("13800000004", "123456");
        // Built directly after the login, so the form belongs to user 4.
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        type(profile, R.id.user_profile_nickname, "Sun");
        ((RadioGroup) profile.findViewById(R.id.user_profile_gender)).check(R.id.user_profile_male);
        click(profile, R.id.user_profile_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May; only the year is checked afterwards.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(profile, R.id.user_profile_height, "172");
        ((Spinner) profile.findViewById(R.id.user_profile_occupation)).setSelection(3);
        type(profile, R.id.user_profile_id_card, "110101199505201234");

        // The avatar: pick an image, the cropper's square, then the upload.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40 by 30 image, deliberately not square, so the cropper's fixed ratio has to
            // change its shape.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(profile, R.id.user_profile_avatar);
        // The first intent started is the image picker; answering it with the file's URI as the
        // result data plays the picker's part.
        shadowOf(profile).receiveResult(started(profile), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = started(profile);
        // The cropper is asked for a fixed aspect ratio, which gives the square avatar.
        assertTrue(crop.getBooleanExtra("com.theartofdev.edmodo.cropper.FIXED", false));
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper finishes by itself after setup, and its result carries the cropped image
        // back to the profile screen, which then uploads it.
        returnTo(profile, cropper);
        // The upload sets the user's img field at the backend; the wait ends when that field is
        // non-empty.
        TestBackend.await(() -> !server.find("users", "id", 4).optString("img").isEmpty());
        String img = server.find("users", "id", 4).getString("img");
        // The last path segment of img names the uploaded file in the backend's file store.
        assertNotNull(server.files.get(img.substring(img.lastIndexOf('/') + 1)));

        click(profile, R.id.user_profile_save);
        TestBackend.await(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        JSONObject user = server.find("users", "id", 4);
        assertEquals("Sun", user.getString("nickname"));
        assertTrue(user.getBoolean("ismale"));
        assertEquals(172, user.getInt("height"));
        assertEquals(3, user.getInt("occupation"));
        assertEquals("110101199505201234", user.getString("id_card"));
        // The same values must also be in the locally saved login, including the uploaded image
        // path.
        UserProfile saved = LoginManager.getInstance().getUser(app);
        assertEquals("Sun", saved.getNickname());
        assertEquals(user.getString("img"), saved.getImg());
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(saved.getBirthday());
        assertEquals(1995, birthday.get(Calendar.YEAR));

        // A new screen fills its form from the saved profile, so the nickname reappears, and
        // leaving it with Back reports RESULT_CANCELED.
        Activity again = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertEquals("Sun", text(again, R.id.user_profile_nickname));
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /** The member's gym listed; the one picked is kept for the member and its cards loaded. */
    @Test
    public void gymChoiceKeepsTheGymAndLoadsItsCards() throws Exception {
        // The member with phone 13800000002 has exactly one gym at the backend.
        login("13800000002", "123456");
        Activity gyms = Robolectric.buildActivity(SelectGymActivity.class).setup().get();
        ListView list = gyms.findViewById(R.id.select_gym_list);
        TestBackend.await(() -> list.getCount() == 1);
        // Each row view of the list's adapter is a plain TextView holding the gym's name.
        assertEquals("Everyday Fitness Riverside", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        shadowOf(list).performItemClick(0);
        TestBackend.await(gyms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gyms).getResultCode());
        assertEquals(1, AccountManager.getInstance().getGymId(app));
        // One card purchase for the chosen gym is loaded into local storage.
        assertEquals(1, DeviceBinder.getInstance().getCardPurchases(app).size());
    }

    /** Forgotten password: the code (no auth_type), a new password, then the routing. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        Activity login = next(launch(), "LoginActivity");
        type(login, R.id.login_username_input, "13800000000");
        // Only the phone is typed: the forgotten-password path sends the code to it and needs no
        // password.
        click(login, R.id.login_forget_password);
        Activity verify = next(login, "VerifyAuthcodeActivity");
        // Having no auth_type extra sets this path apart from register (1) and the saved-login
        // check (3).
        assertFalse(verify.getIntent().hasExtra("auth_type"));
        type(verify, R.id.verify_authcode_input, smsCode("13800000000"));
        click(verify, R.id.verify_authcode_confirm);
        returnTo(login, verify);
        Activity reset = next(login, "ResetPasswordActivity");
        type(reset, R.id.reset_password_new_input, "newpass1");
        assertEquals(app.getString(R.string.reset_password_succeed), toastAfter(reset, R.id.reset_password_confirm));
        // After the reset, login routes onward by itself, here to Main.
        returnTo(login, reset);
        assertStarts(login, "MainActivity");
        // The backend row holds the new password as sent.
        assertEquals("newpass1", server.find("users", "id", 1).getString("password"));
    }

    /** Change password: a wrong old one shows its text; success shows its text and closes. */
    @Test
    public void passwordIsChanged() throws Exception {
        login("13800000000", "123456");
        Activity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(modify, R.id.modify_password_old_input, "wrong12");
        type(modify, R.id.modify_password_new_input, "newpass2");
        // The backend refuses the wrong old password, and the screen stays open for another try.
        assertEquals(app.getString(R.string.str_err_old_password_wrong), toastAfter(modify, R.id.modify_password_confirm));
        assertFalse(modify.isFinishing());
        type(modify, R.id.modify_password_old_input, "123456");
        // Success finishes the screen as soon as its toast shows.
        assertEquals(app.getString(R.string.modify_password_succeed), toastAfter(modify, R.id.modify_password_confirm));
        assertTrue(modify.isFinishing());
        assertEquals("newpass2", server.find("users", "id", 1).getString("password"));
    }

    /** Each request error's text; "not logged in" asks, logs out and starts the app again. */
    @Test
    public void requestErrorsShowTheirTexts() throws Exception {
        login("13800000000", "123456");
        Activity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        // Each row pairs an error code with the string resource whose text showRequestError must
        // show for it.
        Object[][] cases = {
                {ApiError.ErrorCode.DAY_DATA_FORMAT_INCORRECT, R.string.str_err_data_format_error},
                {ApiError.ErrorCode.DAY_DATA_USER_DUPLICATE, R.string.str_err_duplicate_user},
                {ApiError.ErrorCode.DAY_DATA_USERNAME_PASSWORD_WRONG, R.string.str_err_username_password_wrong},
                {ApiError.ErrorCode.DAY_DATA_OLD_PASSWORD_WRONG, R.string.str_err_old_password_wrong},
                {ApiError.ErrorCode.DAY_DATA_REGISTER_PHONE_NUMBER_ERROR_FORMAT, R.string.reg_name_error_format},
                {ApiError.ErrorCode.DAY_DATA_PASSWORD_ERROR_MANY, R.string.text_password_error_many},
                {ApiError.ErrorCode.DAY_DATA_ERROR_COACH_LOGIN_USER, R.string.text_error_coach_login_user},
                {ApiError.ErrorCode.DAY_DATA_NETWORK_ACCESS_FAIL, R.string.str_err_network_failure}};
        for (Object[] c : cases) {
            CommonUtils.showRequestError(screen, ApiError.fromCode((ApiError.ErrorCode) c[0]));
            // Every call replaces the latest toast, so each row checks only its own text without a
            // reset.
            assertEquals(app.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        // A not-logged-in error is handled with a dialog rather than a toast.
        CommonUtils.showRequestError(screen, ApiError.fromCode(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_err_not_login), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts: finishing the screen and scheduling the restart
        // alarm.
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is a PendingIntent scheduled with the alarm manager. Its saved intent is
        // built like a fresh launch and routes to login, because the member was logged out.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        next(build(restart), "LoginActivity");
    }

    /** A saved login goes straight to Main; one the server no longer knows, to login. */
    @Test
    public void secondStartUsesTheSavedLogin() throws Exception {
        Activity login = next(launch(), "LoginActivity");
        type(login, R.id.login_username_input, "13800000000");
        type(login, R.id.login_password_input, "123456");
        click(login, R.id.login_button);
        assertStarts(login, "MainActivity");

        // A second launch with the saved login goes straight to Main.
        assertStarts(launch(), "MainActivity");
        server.stop();
        // Port 0 takes a free port. The new server does not know the saved login, and
        // ApiClient.BASE_URL is pointed at it so the app talks to it.
        server = BackendServer.start(0);
        ApiClient.BASE_URL = server.url();
        assertStarts(launch(), "LoginActivity");
    }

    /** The forms' texts: empty or badly formed fields, the unticked box, a taken phone, a wrong password. */
    @Test
    public void formsShowWhatIsWrong() throws Exception {
        Activity login = next(launch(), "LoginActivity");
        // Each step corrects one field and clicks again, so the texts come in the order the form
        // checks them: empty phone, bad format, empty password, wrong length, then the backend's
        // wrong-password reply.
        assertEquals(app.getString(R.string.login_username_empty), toastAfter(login, R.id.login_button));
        // 1380000 has seven digits and is rejected as badly formed.
        type(login, R.id.login_username_input, "1380000");
        assertEquals(app.getString(R.string.login_username_format_error), toastAfter(login, R.id.login_button));
        type(login, R.id.login_username_input, "13800000000");
        assertEquals(app.getString(R.string.password_empty), toastAfter(login, R.id.login_button));
        // Five characters are rejected by length; 654321 has an accepted length but is not this
        // user's password.
        type(login, R.id.login_password_input, "12345");
        assertEquals(app.getString(R.string.password_length_error), toastAfter(login, R.id.login_button));
        type(login, R.id.login_password_input, "654321");
        assertEquals(app.getString(R.string.str_err_username_password_wrong), toastAfter(login, R.id.login_button));

        click(login, R.id.login_change_to_register);
        Activity register = next(login, "RegisterActivity");
        type(register, R.id.register_username_input, "13800000000");
        type(register, R.id.register_password_input, "123456");
        // With the box unticked, the privacy text is shown before any duplicate check.
        assertEquals(app.getString(R.string.login_privacy_not_allowed), toastAfter(register, R.id.register_button));
        click(register, R.id.checkBox_allow);
        // 13800000000 already belongs to user 1, so the backend reports a duplicate.
        assertEquals(app.getString(R.string.str_err_duplicate_user), toastAfter(register, R.id.register_button));
    }

    /** The code screen: an empty and a wrong code show their texts; a code sent again replaces the first. */
    @Test
    public void verifyShowsWrongCodeAndSendsAgain() throws Exception {
        login("13800000000", "123456");
        // Only the username extra is set, with no auth_type.
        Intent intent = new Intent(app, VerifyAuthcodeActivity.class).putExtra("username", "13800000000");
        Activity verify = Robolectric.buildActivity(VerifyAuthcodeActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.verify_authcode_empty), toastAfter(verify, R.id.verify_authcode_confirm));
        // The resend toast confirms a new code was sent; smsCode then reads the code stored for
        // the phone.
        assertEquals(app.getString(R.string.verify_authcode_sent), toastAfter(verify, R.id.verify_authcode_resend));
        String code = smsCode("13800000000");
        // Picks a code that must differ from the real one: if the sent code is 000000 the typed
        // code is 111111, otherwise 000000.
        type(verify, R.id.verify_authcode_input, code.equals("000000") ? "111111" : "000000");
        assertEquals(app.getString(R.string.verify_authcode_wrong), toastAfter(verify, R.id.verify_authcode_confirm));
        assertFalse(verify.isFinishing());
        type(verify, R.id.verify_authcode_input, code);
        click(verify, R.id.verify_authcode_confirm);
        TestBackend.await(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }
}
