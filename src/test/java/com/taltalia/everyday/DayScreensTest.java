/*
 * Drives the water, target, step-ranking, sign-in-ranking and weekly achievement screens through
 * clicks and checks both their text and what the BackendServer tables hold afterwards. Most tests
 * first call signIn, which logs in user 1, saves gym 1 and waits until the gym and card fetches
 * have answered. Data is arranged through the same managers the app uses, such as DayDataCenter
 * and WaterRepository, or by writing rows straight into server.db. Each screen is then built with
 * Robolectric, and TestBackend.await polls until the asynchronous replies have reached the views.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymListCallback;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureValue;
import com.taltalia.data.UserProfile;
import com.taltalia.data.WaterRecord;
import com.taltalia.data.WaterRepository;
import com.taltalia.data.Workout;
import com.taltalia.data.util.TimeUtil;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The per-day page's screens, driven as the user does, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DayScreensTest {
    /**
     * One day in milliseconds, used to place records whole days or weeks away from today.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The Robolectric application context, shared by the managers, the resource lookups and the
     * screens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A resource's text, filled in as the screens fill it. */
    private String ui(int res, Object... args) {
        return args.length == 0 ? context.getString(res) : context.getString(res, args);
    }

    /** A weight as the achievement screen writes it. */
    private String kg(double kilograms) {
        // Fills the empty_kg format with a double, so 70.0 gives the same string the achievement
        // screen writes for 70000 stored.
        return ui(R.string.empty_kg, kilograms);
    }
    /**
     * Read once per test instance; divided by 1000, it is the timestamp the server's water and
     * step rows are looked up by.
     */
    private final long today = TimeUtil.currentTimestamp();
    /**
     * Set by signIn(); the water and target tests read their results from it.
     */
    private BackendServer server;

    /** Lin (user 1) signs in at gym 1, as the app does before the page: user, gym and cards here. */
    static BackendServer signIn(Context context) throws Exception {
        BackendServer server = TestBackend.start();
        // Three things must finish: the login itself plus the gym and card-purchase fetches it
        // starts. Each success takes one off. The error callbacks take nothing off, so a failure
        // never brings the count to zero.
        int[] pending = {3};
        LoginManager.getInstance().login("13800000000", "123456", context, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                // Gym 1 is saved for the logged-in user before the fetches that need it are
                // started.
                AccountManager.getInstance().saveGym(profile.getId(), 1, context);
                AccountManager.getInstance().fetchGyms(context, new GymListCallback() {
                    @Override
                    public void onSuccess(ArrayList<GymInfo> gyms) {
                        pending[0]--;
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                });
                DeviceBinder.getInstance().fetchCardPurchases(1, context, new DeviceListCallback() {
                    @Override
                    public void onSuccess(ArrayList<CardPurchase> cards) {
                        pending[0]--;
                    }

                    @Override
                    public void onError(ApiError error) {
                    }
                });
                // Counts the login itself. It runs after both fetches have been started, so the
                // count cannot reach zero before they have answered.
                pending[0]--;
            }

            @Override
            public void onError(ApiError error) {
            }
        });
        // Returns only once all three decrements have happened.
        TestBackend.await(() -> pending[0] == 0);
        return server;
    }

    private void signIn() throws Exception {
        server = signIn(context);
    }

    static String text(View root, int id) {
        // Casts to TextView, so an id that is not a text view fails the test here with a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the whole decor view, so the shared action bar's views are found as well as the
        // content's.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static int image(Activity screen, int id) {
        // Gives the resource id the ImageView's drawable was made from, so image assertions
        // compare against R.mipmap ids.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int todayBarHeight(WaterActivity water) {
        // Ordered Sunday first, to match Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7.
        // Minus one gives the index: Wednesday is 4, so bars[3] is bar_wed.
        int[] bars = {R.id.bar_sun, R.id.bar_mon, R.id.bar_tue, R.id.bar_wed, R.id.bar_thr, R.id.bar_fri, R.id.bar_sat};
        // The bar's layout height in pixels is the figure the chart draws for today's weekday in
        // the week now shown.
        return water.findViewById(bars[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]).getLayoutParams().height;
    }

    /** Taps +200 ml, each time once the stand-in holds the total sent (totals sent at once may land out of order). */
    private void addWater(WaterActivity water, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each tap adds 200 ml locally and sends the new day total to the server.
            water.findViewById(R.id.iv_add_water).performClick();
            // Reads the local total right after the tap, so the wait below knows which value the
            // server must hold before the next tap.
            int total = WaterRepository.getInstance().getDayWaters(today, context).get(0).getValue();
            // Waits for this tap's total before the next tap is made, so a late reply cannot leave
            // an older total on the server.
            TestBackend.await(() -> server.find("waters", "timestamp", today / 1000) != null
                    && server.find("waters", "timestamp", today / 1000).optInt("value") == total);
        }
    }

    private static void click(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    @Test
    public void waterAddsTwoHundredUpToThreeThousandPagesTenWeeksAndResets() throws Exception {
        signIn();
        // A 1000 ml record fourteen days back lands in the week two steps before this one, which
        // the chart check below reads.
        DayDataCenter.getInstance().saveWaterRecords(
                new ArrayList<>(Collections.singletonList(new WaterRecord(1, 1000, today - 14 * DAY))), context);
        WaterActivity water = Robolectric.buildActivity(WaterActivity.class).setup().get();

        // Two taps: 2 x 200 = 400 ml. The first cup is then drawn full, the second empty, and the
        // indicator sits at its high position.
        addWater(water, 2);
        assertEquals(ui(R.string.today_water_amount, 400), text(water, R.id.water_total_amount_number));
        assertEquals(Arrays.asList(R.mipmap.water_full_cup, R.mipmap.water_empty_cup, R.mipmap.body_detail_position_indicator_high),
                Arrays.asList(image(water, R.id.iv_image_water_1), image(water, R.id.iv_image_water_2),
                        image(water, R.id.water_amount_indicator_position)));
        TestBackend.await(() -> server.find("waters", "timestamp", today / 1000).optInt("value") == 400);
        // Sixteen more taps would make 18 x 200 = 3600 ml, but the total stops at 3000, both
        // locally and on the server.
        addWater(water, 16);
        assertEquals(ui(R.string.today_water_amount, 3000), text(water, R.id.water_total_amount_number));
        assertEquals(3000, WaterRepository.getInstance().getDayWaters(today, context).get(0).getValue());
        TestBackend.await(() -> server.find("waters", "timestamp", today / 1000).optInt("value") == 3000);

        // 14 px a 200 ml at the test density: two weeks back 1000 ml, ten weeks back nothing,
        // and ten steps forward from the limit is this week again.
        click(water.findViewById(R.id.rl_left_water), 2);
        // 1000 ml at 14 px per 200 ml is 5 x 14 = 70 px.
        assertEquals(70, todayBarHeight(water));
        click(water.findViewById(R.id.rl_left_water), 20);
        // After 22 left taps the chart has stopped at its ten-week limit, where no water was
        // recorded.
        assertEquals(0, todayBarHeight(water));
        click(water.findViewById(R.id.rl_right_water), 12);
        // Back in this week, the 3000 ml today gives 15 x 14 = 210 px.
        assertEquals(210, todayBarHeight(water));

        // The reset clears the label, the bar, the local record and the server's row.
        water.findViewById(R.id.btn_reset_water).performClick();
        assertEquals(ui(R.string.today_water_amount, 0), text(water, R.id.water_total_amount_number));
        assertEquals(0, todayBarHeight(water));
        assertEquals(0, WaterRepository.getInstance().getDayWaters(today, context).get(0).getValue());
        TestBackend.await(() -> server.find("waters", "timestamp", today / 1000).optInt("value") == 0);
    }

    @Test
    public void targetChosenAndConfirmedIsSavedOnTheServerAndHere() throws Exception {
        signIn();
        MyTargetActivity screen = Robolectric.buildActivity(MyTargetActivity.class).setup().get();
        // Before any choice, the multi-function target is the one selected.
        assertTrue(screen.findViewById(R.id.tv_target_multi_function_train).isSelected());
        // The title is filled with the signed-in user's nickname, Lin.
        assertEquals(ui(R.string.text_target_title_not_coach, "Lin"), text(screen, R.id.tv_set_target_static));

        screen.findViewById(R.id.tv_target_HIIT_train).performClick();
        // Choosing HIIT clears the earlier selection, so only one target is selected at a time.
        assertFalse(screen.findViewById(R.id.tv_target_multi_function_train).isSelected());
        screen.findViewById(R.id.btn_confirm).performClick();
        // The screen finishes only after the confirm's save has completed, so waiting on
        // isFinishing also waits for the server.
        TestBackend.await(screen::isFinishing);
        // The HIIT choice is stored as 4 on the server's user row and in the local user profile
        // alike.
        assertEquals(4, server.find("users", "id", 1).getInt("target"));
        assertEquals(4, LoginManager.getInstance().getUser(context).getTarget());
    }

    @Test
    public void stepRankingUploadsTodayFirstThenShowsMyRowFirst() throws Exception {
        signIn();
        // Replaces the steps table with one row: user 2 at gym 1 with 12040 steps today. Only that
        // row exists before the screen uploads user 1's count.
        server.db.put("steps", new JSONArray().put(new JSONObject().put("uid", 2).put("gid", 1)
                .put("timestamp", today / 1000).put("count", 12040).put("seconds", 7200)));
        // 9000 local steps for today, which the ranking screen must upload before it fetches the
        // ranking.
        DayDataCenter.getInstance().saveStep(today, 9000, 3600000L, context);
        StepTopActivity screen = Robolectric.buildActivity(StepTopActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.step_top_user_list);
        // The list fills only after the upload and the ranking request have both answered.
        TestBackend.await(() -> list.getAdapter().getCount() > 0);

        JSONObject uploaded = server.find("steps", "uid", 1);
        // The uploaded row uses the same timestamp in seconds and the local count of 9000.
        assertEquals(Arrays.asList(today / 1000, 9000L), Arrays.asList(uploaded.getLong("timestamp"), uploaded.getLong("count")));
        // Position 0 is the self row. With 9000 steps against Wang's 12040, Lin ranks 2nd.
        View mine = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("Lin", ui(R.string.top_user_order_cn, 2), "9000"), Arrays.asList(text(mine, R.id.step_top_self_nickname),
                text(mine, R.id.step_top_self_order), text(mine, R.id.step_top_self_count)));
        // Position 1 is the first ranked row, Wang at rank 1.
        View first = list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("1", "Wang", "12040"), Arrays.asList(text(first, R.id.step_top_order),
                text(first, R.id.step_top_nickname), text(first, R.id.step_top_count)));
    }

    @Test
    public void signInRankingShowsThisWeeksSignInsWithMyRowFirst() throws Exception {
        signIn();
        long now = System.currentTimeMillis() / 1000;
        // Empties the signs table, so the counts below come only from the rows added here.
        server.db.put("signs", new JSONArray());
        // User 1 signs in once and user 2 twice, all stamped now, so every row falls in this week.
        for (int uid : new int[]{1, 2, 2}) {
            server.table("signs").put(new JSONObject().put("uid", uid).put("gid", 1).put("timestamp", now));
        }
        int[] count = {-1};
        // Waits until the server reports one sign-in for Lin, so the rows are known to be in place
        // before the screen opens.
        ActivityHelper.getInstance(context, null).loadSignCount(context, signs -> count[0] = signs);
        TestBackend.await(() -> count[0] == 1);

        SignTopActivity screen = Robolectric.buildActivity(SignTopActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.step_top_user_list);
        TestBackend.await(() -> list.getAdapter().getCount() > 0);
        View mine = list.getAdapter().getView(0, null, list);
        // One sign-in against Wang's two puts Lin at rank 2 in the self row.
        assertEquals(Arrays.asList("Lin", ui(R.string.top_user_order_cn, 2), "1"), Arrays.asList(text(mine, R.id.step_top_self_nickname),
                text(mine, R.id.step_top_self_order), text(mine, R.id.step_top_self_count)));
        View first = list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("1", "Wang", "2"), Arrays.asList(text(first, R.id.step_top_order),
                text(first, R.id.step_top_nickname), text(first, R.id.step_top_count)));
    }

    /**
     * A measurement for user 1 holding weight, fat and muscle values, with the second field left
     * empty.
     */
    static MeasureRecord measure(long at, int weight, int fat, int muscle) {
        return new MeasureRecord(1, "", at, new ArrayList<>(Arrays.asList(new MeasureValue("weight", weight),
                new MeasureValue("fat", fat), new MeasureValue("muscle", muscle))));
    }

    /** Real PNG compression: the stand-in, like WeChat, refuses thumbnails above 32 KB. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void achievementComparesWeeksPagesAndSharesToWeChat() throws Exception {
        // The figures asserted below match weight divided by 1000, with fat and muscle read as
        // thousandths of it: 70000 gives 70.0 kg, and 200 of 70.0 gives 14.0. Last week's 71.0 x
        // 0.220 = 15.62, so the change shows as 1.6; muscle is 28.0 against 27.69, a change of
        // 0.3.
        signIn();
        long week = CommonUtils.getWeekStartMillis();
        // One record five days before this week's start falls in last week, and one an hour after
        // the start falls in this week.
        DayDataCenter.getInstance().saveHealthRecords(new ArrayList<>(Arrays.asList(
                measure(week - 5 * DAY, 71000, 220, 390), measure(week + 3600000L, 70000, 200, 400))), context);
        // 1,800,000 ms of stepping is the 30 minutes the step area shows.
        DayDataCenter.getInstance().saveStep(today, 5000, 1800000L, context);
        DayDataCenter.getInstance().saveWorkoutRecords(new ArrayList<>(Collections.singletonList(
                new Workout(1, today + 3600000L, new ExerciseItem(1, 10001, "30")))), context);
        AchievementActivity screen = Robolectric.buildActivity(AchievementActivity.class).setup().get();

        assertEquals(Arrays.asList(kg(70.0), kg(1.0), kg(14.0), kg(1.6), kg(28.0), kg(0.3)), Arrays.asList(
                text(screen, R.id.tv_weight), text(screen, R.id.tv_weight_change), text(screen, R.id.tv_fat),
                text(screen, R.id.tv_fat_change), text(screen, R.id.tv_muscle), text(screen, R.id.tv_muscle_change)));
        LinearLayout steps = screen.findViewById(R.id.ll_achievement_step_area);
        // The first child of the step area holds this week's step time.
        assertEquals(ui(R.string.text_minute, 30), text(steps.getChildAt(0), R.id.tv_step_detail));
        ListView sports = screen.findViewById(R.id.lv_this_week_sport_detail);
        // A workout dose of "30" is shown as thirty minutes in the week's sport list.
        assertEquals("30分钟", text(sports.getAdapter().getView(0, null, sports), R.id.tv_workout_record_detail));

        String thisWeek = text(screen, R.id.tv_achievement_date);
        // One week back: weight 71.0 with "--" for the change, because there is no earlier week to
        // compare with. The step area is hidden and the empty-list image is shown, since no steps
        // or workouts fall in that week.
        screen.findViewById(R.id.rl_left_achievement).performClick();
        assertEquals(Arrays.asList(kg(71.0), "--"), Arrays.asList(text(screen, R.id.tv_weight),
                text(screen, R.id.tv_weight_change)));
        assertEquals(View.GONE, steps.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_default_lv).getVisibility());
        // Two right taps after one left tap: the first returns to this week and the second does
        // not move past it, so the date label matches the label read before.
        click(screen.findViewById(R.id.rl_right_achievement), 2);
        assertEquals(thisWeek, text(screen, R.id.tv_achievement_date));

        screen.findViewById(R.id.rl_common_actionbar_save).performClick();
        // The save icon opens a share popup, found as the application's latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.rl_share_moments_area).performClick();
        // The last request recorded by WXAPIFactory is the one the Moments tap sent.
        SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.SENT_REQUESTS.get(WXAPIFactory.SENT_REQUESTS.size() - 1);
        // The Moments area posts to the timeline scene with a non-empty image, taken from the
        // screen with real PNG compression.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
        assertTrue(((WXImageObject) sent.message.mediaObject).imageData.length > 0);
        assertFalse(popup.isShowing());
        // Once the popup is dismissed, the window's alpha is back at 1.0.
        assertEquals(1.0f, screen.getWindow().getAttributes().alpha, 0);
    }

    @Test
    public void stepRankingWhoseUploadIsRefusedSaysSoAndStopsTheSpinner() throws Exception {
        // Only the backend is started and the user set locally, without a login, so the screen's
        // step upload is refused.
        TestBackend.start();
        DayDataCenter.getInstance().setCurrentUser(new UserProfile(1, "13800000000"), context);
        DayDataCenter.getInstance().saveStep(today, 10, 1000L, context);
        StepTopActivity screen = Robolectric.buildActivity(StepTopActivity.class).setup().get();
        // The spinner is hidden when the refusal arrives; waiting for that is what lets the toast
        // and list checks run.
        TestBackend.await(() -> screen.findViewById(R.id.step_top_progress).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.str_err_network_failure), ShadowToast.getTextOfLatestToast());
        // No ranking request fills the list after the failed upload, so the list stays empty.
        assertEquals(0, ((ListView) screen.findViewById(R.id.step_top_user_list)).getAdapter().getCount());
    }
}
