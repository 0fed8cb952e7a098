package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.taltalia.TestBackend;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.getui.IntentService;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.standin.BackendServer;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * Main and the screens of its Me page, for member 1 signed in at gym 1, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Set in signIn for each test; some tests stop it midway so that the app's later requests
     * fail.
     */
    private BackendServer server;
    /**
     * The Robolectric application, used as the context for login, preferences and broadcasts, and
     * as the queue of activities and services the app starts.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous callback hand the profile back to this method; it
        // stays null until onSuccess runs.
        UserProfile[] user = new UserProfile[1];
        LoginManager.getInstance().login("13800000000", "123456", app, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                user[0] = profile;
            }

            @Override
            public void onError(ApiError error) {
                // A failed login is reported by throwing with the error's code.
                throw new AssertionError(error.getCode());
            }
        });
        // Login answers asynchronously, so this waits for the profile before anything relies on
        // the session.
        TestBackend.await(() -> user[0] != null);
        // The push test later expects the uploaded client row to carry gid 1, which comes from
        // this stored gym.
        AccountManager.getInstance().saveGym(1, 1, app);
        // Android binds the per-day page to the step service it runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
                Robolectric.buildService(StepService.class).create().get().onBind(new Intent()));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The app launched as Android launches it (Splash), up to Main, where the member lands. */
    private ActivityController<MainActivity> main() throws InterruptedException {
        // The package's launcher intent, so the first screen is the one the manifest declares, as
        // on a real launch.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Splash moves on asynchronously; peek leaves the intent queued for the get on the next
        // line.
        TestBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Main is built from Splash's own intent, so it sees the same extras it would get on a
        // real launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks Main posted to the main looper during setup before callers inspect its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Main with its Me tab tapped. */
    private ActivityController<MainActivity> mePage() throws InterruptedException {
        ActivityController<MainActivity> main = main();
        TabLayout tabs = main.get().findViewById(R.id.tabLayout);
        ((View) tabs.getTabAt(3).getCustomView().getParent()).performClick();
        // Lets the tab selection and page switch settle before the entries are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen an entry of the Me page opens, built from the intent the app starts. */
    private Activity open(int entry) throws InterruptedException {
        // Today's update prompt counts as shown, so Main's own check stays out of the way.
        app.getSharedPreferences("user_version_dialog", Context.MODE_PRIVATE).edit()
                .putLong("check_version_timestamp", CommonUtils.getTodayStartMillis()).commit();
        ActivityController<MainActivity> main = mePage();
        // entry is a view id on the Me page; clicking it makes Main start the matching screen.
        main.get().findViewById(entry).performClick();
        main.pause();
        // getNextStartedActivity consumes the intent, so a second open in the same test reads only
        // its own.
        return build(shadowOf(main.get()).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) {
        try {
            // Loads the class named in the intent's component and builds it with that same intent,
            // so the screen receives its extras; setup takes it through create, start and resume.
            return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so callers need not declare it.
            throw new AssertionError(e);
        }
    }

    private void publish(String version) throws Exception {
        // Adds a version row for the update checks to compare with the installed 1.0.0. Its name
        // and version form the expected file name in assertApkDownloadedAndInstalled: name
        // Everyday with version 1.1.0 gives Everyday_1.1.0.apk, downloaded from the url set here.
        server.table("app_versions").put(new JSONObject().put("package", "com.taltalia.everyday.user.m7")
                .put("name", "Everyday").put("version", version).put("url", server.url() + "/files/everyday.apk"));
    }

    private static String text(Activity screen, int id) {
        // Expects the id to name a TextView on that screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** About: the app's version, and the user agreement page with its title and back text. */
    @Test
    public void aboutShowsTheVersionAndTheAgreement() throws Exception {
        Activity about = open(R.id.my_per_day_about);
        about.findViewById(R.id.about_menu_app).performClick();
        // The version screen, built from the intent About started on the click above.
        Activity version = build(shadowOf(about).getNextStartedActivity());
        assertEquals("当前版本 V1.0.0", text(version, R.id.version_version_text));
        version.findViewById(R.id.version_img_background).performClick();
        assertTrue(version.isFinishing());

        // Back on the same About screen; its next started activity is the agreement page.
        about.findViewById(R.id.about_menu_user_agreement).performClick();
        Activity web = build(shadowOf(about).getNextStartedActivity());
        assertEquals(web.getString(R.string.user_agreement), text(web, R.id.tv_common_action_bar_title));
        // The back text names the screen the page returns to, About.
        assertEquals(web.getString(R.string.about), text(web, R.id.tv_common_action_bar_back));
        // Only the path is checked, because the server's base URL varies between runs.
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl()
                .endsWith("/statics/agreement"));
    }

    /**
     * Check for a new version: not newer gives its text; newer gives the dialog, whose confirm
     * downloads the APK, and DownloadReceiver starts the installer for that download only; a
     * failed check gives its text.
     */
    @Test
    public void aboutChecksForANewVersion() throws Exception {
        Activity about = open(R.id.my_per_day_about);
        about.findViewById(R.id.about_menu_check_version).performClick();
        // The check answers asynchronously with a toast; only the server's seeded version is known
        // at this point.
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.text_check_not_new_version), ShadowToast.getTextOfLatestToast());

        // 1.0.1 is only a patch step above 1.0.0, yet this manual check still offers it, unlike
        // Main's daily prompt.
        publish("1.0.1");
        about.findViewById(R.id.about_menu_check_version).performClick();
        // The dialog arrives once the server answers.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_is_update_new_version), dialog.getMessageView().getText().toString());
        dialog.getConfirmButton().performClick();
        assertApkDownloadedAndInstalled("1.0.1");

        // Left before the answer came: no dialog on the closed screen.
        ShadowDialog.reset();
        about.findViewById(R.id.about_menu_check_version).performClick();
        // The check request is still in flight when back is tapped.
        about.findViewById(R.id.tv_common_action_bar_back).performClick();
        assertTrue(about.isFinishing());
        // A fixed wait rather than await, since the absence of a dialog has no condition that ever
        // turns true.
        idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());

        // With the server down, the next check must end in its failure text.
        server.stop();
        // Clears the earlier toast so await waits for the new one.
        ShadowToast.reset();
        about.findViewById(R.id.about_menu_check_version).performClick();
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.text_check_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The APK named "<name>_<version>.apk" is enqueued; its completion starts the installer. */
    private void assertApkDownloadedAndInstalled(String version) {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id the app stored for its download; the default -1 stands for nothing stored.
        long id = app.getSharedPreferences("download_new_apk", Context.MODE_PRIVATE).getLong("downloadId", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The URL is the one publish set on the version row.
        assertEquals(server.url() + "/files/everyday.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Everyday_" + version + ".apk"));

        // Another download's completion is not the APK's.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        // Marks the APK's request as done before its own completion is broadcast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the receiver's work on the main looper run.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the first activity started on the application, expected to be the installer.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A second started activity could only come from the broadcast with the other id; none
        // shows that only the APK's completion starts the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Logout from About: the session is gone, push is stopped, About answers RESULT_OK, and the
     * Me page then opens the login screen and closes Main. Back from About keeps Main.
     */
    @Test
    public void logoutFromAboutReturnsToLogin() throws Exception {
        // Main opened on its Me page.
        MainActivity main = mePage().get();
        main.findViewById(R.id.my_per_day_about).performClick();
        // Simulates back from About by delivering RESULT_CANCELED for the started intent, which is
        // the request Main is waiting on.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // On a cancelled result Main starts nothing and stays open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.my_per_day_about).performClick();
        // Kept so About's result can be delivered against the same request later.
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        Activity about = build(aboutIntent);
        about.findViewById(R.id.about_logout).performClick();
        assertTrue(about.isFinishing());
        // A null client id means push was stopped by the logout.
        assertNull(PushManager.getInstance().getClientid(app));
        // Delivers whatever result About set when it finished.
        shadowOf(main).receiveResult(aboutIntent, shadowOf(about).getResultCode(), null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Holds either the profile or the error code, whichever callback fires first.
        Object[] refused = new Object[1];
        LoginManager.getInstance().refreshUser(app, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                refused[0] = profile;
            }

            @Override
            public void onError(ApiError error) {
                refused[0] = error.getCode();
            }
        });
        TestBackend.await(() -> refused[0] != null);
        // The refresh is refused with the not-logged-in code, so the old session no longer works.
        assertEquals(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN, refused[0]);
    }

    /** The Me page's entries, each opening its screen. */
    @Test
    public void mePageOpensItsScreens() throws Exception {
        MainActivity main = mePage().get();
        // Parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.my_per_day_about, R.id.my_per_day_store, R.id.my_per_day_member_cards,
                R.id.my_per_day_qr_code, R.id.my_per_day_modify_password, R.id.my_per_day_profile};
        Class<?>[] screens = {AboutActivity.class, StoreActivity.class, MyMemberCardsActivity.class,
                MyQrCodeActivity.class, ModifyPasswordActivity.class, UserProfileActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // Main stays on the Me page throughout; each intent is consumed before the next click.
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The shop: goods with icon, name and price; a tap reports the click and opens its page. */
    @Test
    public void shopListsGoodsAndOpensTheTappedOne() throws Exception {
        Activity shop = open(R.id.my_per_day_store);
        ListView list = shop.findViewById(R.id.lv_goods);
        // The adapter is set once the goods have arrived from the server.
        TestBackend.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 1.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Shaker bottle", ((TextView) row.findViewById(R.id.tv_goods_name)).getText().toString());
        assertEquals("¥39", ((TextView) row.findViewById(R.id.tv_goods_price)).getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.iv_not_data).getVisibility());

        // The click listener sits on the row itself; it opens the goods' URL in a viewer and
        // reports the click.
        row.performClick();
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://shop.example/goods/2", page.getDataString());
        // The click report is asynchronous. id 2 belongs to the goods at position 1, and gid 1 is
        // the signed-in gym.
        TestBackend.await(() -> server.table("goods_clicks").length() == 1);
        JSONObject click = server.table("goods_clicks").getJSONObject(0);
        assertEquals(2, click.getInt("id"));
        assertEquals(1, click.getInt("gid"));

        // The row reused for goods without an icon keeps none of the last one's.
        ImageView icon = row.findViewById(R.id.iv_goods_icon);
        // The icon loads asynchronously, so wait until the row actually shows one.
        TestBackend.await(() -> icon.getDrawable() != null);
        // Passing row as convertView makes the adapter reuse it for position 2, goods that have no
        // icon.
        list.getAdapter().getView(2, row, list);
        assertNull(icon.getDrawable());
    }

    @Test
    public void shopWithoutGoodsShowsThePlaceholder() throws Exception {
        // Replaces the goods table with an empty one before the shop loads.
        server.db.put("goods", new JSONArray());
        Activity shop = open(R.id.my_per_day_store);
        // The adapter is set even when there are no goods; that is when the placeholder must show.
        TestBackend.await(() -> ((ListView) shop.findViewById(R.id.lv_goods)).getAdapter() != null);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_not_data).getVisibility());
    }

    /**
     * Member cards: the cached ones at once, then the server's; count cards show what is left,
     * money cards the balance; each card's dates; a card not usable now is marked invalid.
     */
    @Test
    public void memberCardsShowWhatIsLeftAndWhichAreInvalid() throws Exception {
        // Adds a money card (type 2) for member 1 at gym 1 with remain 12345.
        server.table("card_purchases").put(new JSONObject("{\"id\": 9, \"gid\": 1, \"uid\": 1, "
                + "\"start_time\": 1704067200, \"end_time\": 4102444800, \"total\": 0, \"learnt\": 0, "
                + "\"remain\": 12345, \"cost\": 20000, \"member_card_type_id\": 4, \"type\": 2, "
                + "\"is_canceled\": 0, \"timestamp\": 1704067200, \"last_modify\": 1704067200, \"name\": \"Money\"}"));
        Activity cards = open(R.id.my_per_day_member_cards);
        ListView list = cards.findViewById(R.id.member_cards_list);
        // Three cards means the server's list, including the added card, has been loaded.
        TestBackend.await(() -> list.getAdapter().getCount() == 3);

        // Kept from the last load, shown at once even with the server out of reach.
        server.stop();
        // With the server stopped, a second open can only show what was kept from the last load.
        Activity again = open(R.id.my_per_day_member_cards);
        ListView cached = again.findViewById(R.id.member_cards_list);
        // No await here: the cards must be in the list as soon as the screen is set up.
        assertEquals(3, cached.getAdapter().getCount());
        View lessons = cached.getAdapter().getView(0, null, cached);
        assertEquals("20 lessons with a coach", ((TextView) lessons.findViewById(R.id.member_card_name)).getText().toString());
        assertEquals(app.getString(R.string.member_card_remain_counter),
                ((TextView) lessons.findViewById(R.id.member_card_remain_label)).getText().toString());
        // A count card shows the lessons left as a plain number.
        assertEquals("15", ((TextView) lessons.findViewById(R.id.member_card_remain)).getText().toString());
        assertEquals("2024.1.1 - 2100.1.1", ((TextView) lessons.findViewById(R.id.member_card_expire)).getText().toString());
        assertEquals(View.GONE, lessons.findViewById(R.id.member_card_invalid_tag).getVisibility());

        View expired = cached.getAdapter().getView(1, null, cached);
        // The card at position 1 is not usable now, so its invalid tag shows.
        assertEquals(View.VISIBLE, expired.findViewById(R.id.member_card_invalid_tag).getVisibility());

        View money = cached.getAdapter().getView(2, null, cached);
        assertEquals(app.getString(R.string.member_card_remain_money),
                ((TextView) money.findViewById(R.id.member_card_remain_label)).getText().toString());
        // The money card's remain of 12345 is shown as 123.45元, one hundredth of the stored value
        // with two decimals.
        assertEquals("123.45元", ((TextView) money.findViewById(R.id.member_card_remain)).getText().toString());
    }

    /** My QR code: the phone number as a QR image; a tap closes it. */
    @Test
    public void qrCodeShowsThePhoneNumber() throws Exception {
        Activity qr = open(R.id.my_per_day_qr_code);
        // The cast chain expects the image view to hold a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_my_qr_code)).getDrawable()).getBitmap();
        assertNotNull(shown);
        // sameAs compares the pixels with the bitmap QRGen draws for the signed-in phone number at
        // its default settings.
        assertTrue(shown.sameAs(QRCode.from("13800000000").bitmap()));
        qr.findViewById(R.id.img_qr_background).performClick();
        assertTrue(qr.isFinishing());
    }

    /**
     * label is a string resource id; selected decides both the expected colour and the expected
     * icon.
     */
    private static void assertTab(MainActivity main, TabLayout tabs, int position, int label, boolean selected) {
        View tab = tabs.getTabAt(position).getCustomView();
        TextView text = tab.findViewById(R.id.tab_label);
        assertEquals(main.getString(label), text.getText().toString());
        assertEquals(ContextCompat.getColor(main, selected ? R.color.tab_selected : R.color.tab_normal),
                text.getCurrentTextColor());
        // Row 0 holds the normal icons and row 1 the highlighted ones, indexed by tab position;
        // for example, a selected tab 2 expects gym_clicked.
        int[][] icons = {{R.mipmap.per_day, R.mipmap.coach, R.mipmap.gym, R.mipmap.my_per_day},
                {R.mipmap.per_day_clicked, R.mipmap.coach_clicked, R.mipmap.gym_clicked, R.mipmap.my_per_day_clicked}};
        // getCreatedFromResId shows which resource the drawable was loaded from.
        assertEquals(icons[selected ? 1 : 0][position],
                shadowOf(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId());
        // The click sound on a press.
        assertNotNull(shadowOf(tab).getOnTouchListener());
    }

    /**
     * Main: four tabs with icon and label, the selected one highlighted; tapping a tab or paging
     * switches the page, activating it and deactivating the one left.
     */
    @Test
    public void mainSwitchesPagesByTabAndByPaging() throws Exception {
        // Main without a tab tap, so tab 0 starts selected.
        MainActivity main = main().get();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Items are read by position and cast to PageFragment, whose active flag the test checks.
        EverydayPagerAdapter pages = (EverydayPagerAdapter) pager.getAdapter();
        int[] labels = {R.string.per_day, R.string.coach, R.string.gym, R.string.my_per_day};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertTab(main, tabs, i, labels[i], i == 0);
        }
        assertTrue(((PageFragment) pages.getItem(0)).active);

        ((View) tabs.getTabAt(2).getCustomView().getParent()).performClick();
        // Tapping a tab moves the pager to the same position.
        assertEquals(2, pager.getCurrentItem());
        assertTab(main, tabs, 2, R.string.gym, true);
        assertTab(main, tabs, 0, R.string.per_day, false);
        assertTrue(((PageFragment) pages.getItem(2)).active);
        assertFalse(((PageFragment) pages.getItem(0)).active);

        // The other direction: paging updates the tab selection.
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTab(main, tabs, 1, R.string.coach, true);
        assertTrue(((PageFragment) pages.getItem(1)).active);
        assertFalse(((PageFragment) pages.getItem(2)).active);
    }

    /**
     * The daily update prompt: a newer version (major or minor) shows the dialog, once a day once
     * shown; a patch release does not count; confirm downloads the APK and installs it.
     */
    @Test
    public void mainPromptsForANewerVersionOnceADay() throws Exception {
        // A patch release, which Main's daily check does not prompt for.
        publish("1.0.1");
        ActivityController<MainActivity> first = main();
        idleFor(1000);
        // No dialog after a full second: 1.0.0 to 1.0.1 does not count.
        assertNull(ShadowDialog.getLatestDialog());
        // The first Main is closed before the next one is launched.
        first.pause().stop().destroy();

        // A minor step, which does count.
        publish("1.1.0");
        main();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.getConfirmButton().performClick();
        assertApkDownloadedAndInstalled("1.1.0");

        // Clears the shown dialog so the last check can only pass if no new one appears.
        ShadowDialog.reset();
        main();
        idleFor(1000);
        // The same day after a prompt was shown, the third Main stays quiet.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void idleFor(long millis) throws InterruptedException {
        // A wall-clock deadline: each pass runs the tasks posted to the main looper, and the sleep
        // gives background threads time to post their responses.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Push: Main starts it and uploads the client id for the gym; IntentService uploads a client
     * id that comes later, and a message opens Main on the page and sub-tab it names
     * (show_one_level_pager, show_two_level_pager), on a running Main as on a new one.
     */
    @Test
    public void pushRegistersAndAMessageOpensItsPage() throws Exception {
        ActivityController<MainActivity> main = main();
        // Main uploads the client id asynchronously; the row is found by uid.
        TestBackend.await(() -> server.find("push_clients", "uid", 1) != null);
        String clientId = PushManager.getInstance().getClientid(app);
        assertEquals(clientId, server.find("push_clients", "uid", 1).getString("client_id"));
        // gid comes from the gym stored in signIn.
        assertEquals(1, server.find("push_clients", "uid", 1).getInt("gid"));

        // Empties the table so the next wait can only pass on an upload made by IntentService.
        server.db.put("push_clients", new JSONArray());
        Intent clientIdIntent = null;
        // Drains every started service and keeps the last intent started for IntentService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (IntentService.class.getName().equals(started.getComponent().getClassName())) {
                clientIdIntent = started;
            }
        }
        // Runs the service on that intent, as the push library would.
        Robolectric.buildIntentService(IntentService.class, clientIdIntent).create().startCommand(0, 1);
        TestBackend.await(() -> server.find("push_clients", "uid", 1) != null);

        // The payload names page 2 and sub-tab 1, sent as UTF-8 bytes under
        // GTIntentService.EXTRA_PAYLOAD.
        byte[] message = "{\"show_one_level_pager\": 2, \"show_two_level_pager\": 1}".getBytes(StandardCharsets.UTF_8);
        Robolectric.buildIntentService(IntentService.class, new Intent(app, IntentService.class)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, message)).create().startCommand(0, 2);
        // The service starts Main through the application, not through an activity.
        TestBackend.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The running Main receives the intent as a new intent.
        main.newIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        // Sub-tab index 1 is the second radio button, radio_2.
        assertOnPageAndSubTab(main.get(), 2, R.id.fragment_tool_bar_radio_2);

        // With Main not running, the same message starts it there.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, opened).setup();
        // Lets the new Main apply the page and sub-tab from its launch intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertOnPageAndSubTab(started.get(), 2, R.id.fragment_tool_bar_radio_2);
    }

    private static void assertOnPageAndSubTab(MainActivity main, int page, int subTab) {
        // The pager, the tab row and the radio group must all agree on the page and sub-tab the
        // message named.
        assertEquals(page, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(page, ((TabLayout) main.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(subTab, ((RadioGroup) main.findViewById(R.id.fragment_tool_bar_radio)).getCheckedRadioButtonId());
    }
}
