package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltalia.TestBackend;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.components.UpdateDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Main's jobs and the screens of its Me page, for member 1 signed in at gym 1, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private BackendServer server;
    private Context app;

    @Before
    public void signIn() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        UserProfile[] user = new UserProfile[1];
        LoginManager.getInstance().login("13800000000", "123456", app, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                user[0] = profile;
            }

            @Override
            public void onError(ApiError error) {
                throw new AssertionError(error.getCode());
            }
        });
        TestBackend.await(() -> user[0] != null);
        AccountManager.getInstance().saveGym(1, 1, app);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The screen the entry opens, built from the intent the app starts. */
    private Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** About: the app's version, and the user agreement page with its title and back text. */
    @Test
    public void aboutShowsTheVersionAndTheAgreement() {
        Activity about = open(AboutActivity.class);
        about.findViewById(R.id.about_menu_app).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        Activity version = Robolectric.buildActivity(AboutAppActivity.class, started).setup().get();
        assertEquals("当前版本 V1.0.0", text(version, R.id.version_version_text));
        version.findViewById(R.id.version_img_background).performClick();
        assertTrue(version.isFinishing());

        about.findViewById(R.id.about_menu_user_agreement).performClick();
        Activity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity())
                .setup().get();
        assertEquals(web.getString(R.string.user_agreement), text(web, R.id.tv_common_action_bar_title));
        assertEquals(web.getString(R.string.about), text(web, R.id.tv_common_action_bar_back));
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
        Activity about = open(AboutActivity.class);
        about.findViewById(R.id.about_menu_check_version).performClick();
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.text_check_not_new_version), ShadowToast.getTextOfLatestToast());

        server.table("app_versions").put(new JSONObject().put("package", "com.taltalia.everyday.user.m7")
                .put("name", "Everyday").put("version", "1.0.1").put("url", server.url() + "/files/everyday.apk"));
        about.findViewById(R.id.about_menu_check_version).performClick();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.text_is_update_new_version), dialog.getMessageView().getText().toString());
        dialog.getConfirmButton().performClick();
        assertApkDownloadedAndInstalled(about);

        server.stop();
        ShadowToast.reset();
        about.findViewById(R.id.about_menu_check_version).performClick();
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.text_check_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The APK named "<name>_<version>.apk" is enqueued; its completion starts the installer. */
    private void assertApkDownloadedAndInstalled(Activity screen) {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = app.getSharedPreferences("download_new_apk", Context.MODE_PRIVATE).getLong("downloadId", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(server.url() + "/files/everyday.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Everyday_1.0.1.apk"));

        // Another download's completion is not the APK's.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Logout: the session is gone, push is stopped, and About answers RESULT_OK. */
    @Test
    public void aboutLogsOut() throws Exception {
        PushManager.getInstance().initialize(app, com.taltalia.everyday.getui.PushService.class);
        Activity about = open(AboutActivity.class);
        about.findViewById(R.id.about_logout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        assertTrue(about.isFinishing());
        assertNull(PushManager.getInstance().getClientid(app));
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
        assertEquals(ApiError.ErrorCode.DAY_DATA_NOT_LOGIN, refused[0]);
    }

    /** The shop: goods with icon, name and price; a tap reports the click and opens its page. */
    @Test
    public void shopListsGoodsAndOpensTheTappedOne() throws Exception {
        Activity shop = open(StoreActivity.class);
        ListView list = shop.findViewById(R.id.lv_goods);
        TestBackend.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Shaker bottle", ((TextView) row.findViewById(R.id.tv_goods_name)).getText().toString());
        assertEquals("¥39", ((TextView) row.findViewById(R.id.tv_goods_price)).getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.iv_not_data).getVisibility());

        row.performClick();
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://shop.example/goods/2", page.getDataString());
        TestBackend.await(() -> server.table("goods_clicks").length() == 1);
        JSONObject click = server.table("goods_clicks").getJSONObject(0);
        assertEquals(2, click.getInt("id"));
        assertEquals(1, click.getInt("gid"));
    }

    @Test
    public void shopWithoutGoodsShowsThePlaceholder() throws Exception {
        server.db.put("goods", new JSONArray());
        Activity shop = open(StoreActivity.class);
        TestBackend.await(() -> ((ListView) shop.findViewById(R.id.lv_goods)).getAdapter() != null);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_not_data).getVisibility());
    }

    /**
     * Member cards: the cached ones at once, then the server's; count cards show what is left,
     * money cards the balance; each card's dates; a card not usable now is marked invalid.
     */
    @Test
    public void memberCardsShowWhatIsLeftAndWhichAreInvalid() throws Exception {
        server.table("card_purchases").put(new JSONObject("{\"id\": 9, \"gid\": 1, \"uid\": 1, "
                + "\"start_time\": 1704067200, \"end_time\": 4102444800, \"total\": 0, \"learnt\": 0, "
                + "\"remain\": 12345, \"cost\": 20000, \"member_card_type_id\": 4, \"type\": 2, "
                + "\"is_canceled\": 0, \"timestamp\": 1704067200, \"last_modify\": 1704067200, \"name\": \"Money\"}"));
        Activity cards = open(MyMemberCardsActivity.class);
        ListView list = cards.findViewById(R.id.member_cards_list);
        TestBackend.await(() -> list.getAdapter().getCount() == 3);

        // Kept from the last load, shown at once even with the server out of reach.
        server.stop();
        Activity again = open(MyMemberCardsActivity.class);
        ListView cached = again.findViewById(R.id.member_cards_list);
        assertEquals(3, cached.getAdapter().getCount());
        View lessons = cached.getAdapter().getView(0, null, cached);
        assertEquals("20 lessons with a coach", ((TextView) lessons.findViewById(R.id.member_card_name)).getText().toString());
        assertEquals(app.getString(R.string.member_card_remain_counter),
                ((TextView) lessons.findViewById(R.id.member_card_remain_label)).getText().toString());
        assertEquals("15", ((TextView) lessons.findViewById(R.id.member_card_remain)).getText().toString());
        assertEquals("2024.1.1 - 2100.1.1", ((TextView) lessons.findViewById(R.id.member_card_expire)).getText().toString());
        assertEquals(View.GONE, lessons.findViewById(R.id.member_card_invalid_tag).getVisibility());

        View expired = cached.getAdapter().getView(1, null, cached);
        assertEquals(View.VISIBLE, expired.findViewById(R.id.member_card_invalid_tag).getVisibility());

        View money = cached.getAdapter().getView(2, null, cached);
        assertEquals(app.getString(R.string.member_card_remain_money),
                ((TextView) money.findViewById(R.id.member_card_remain_label)).getText().toString());
        assertEquals("123.45元", ((TextView) money.findViewById(R.id.member_card_remain)).getText().toString());
    }

    /** My QR code: the phone number as a QR image; a tap closes it. */
    @Test
    public void qrCodeShowsThePhoneNumber() {
        Activity qr = open(MyQrCodeActivity.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_my_qr_code)).getDrawable()).getBitmap();
        assertNotNull(shown);
        assertTrue(shown.sameAs(QRCode.from("13800000000").bitmap()));
        qr.findViewById(R.id.img_qr_background).performClick();
        assertTrue(qr.isFinishing());
    }
}
