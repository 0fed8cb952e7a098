package com.taltalia.everyday;

import static com.taltalia.everyday.DayScreensTest.measure;
import static com.taltalia.everyday.DayScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.taltalia.TestBackend;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.util.TimeUtil;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PerDayPageTest {
    /**
     * Milliseconds in a day (86,400,000), used to place a health record five days before the week
     * start.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test reads its own timestamp; it is the
     * step date and, divided by 1000, the water record's timestamp.
     */
    private final long today = TimeUtil.currentTimestamp();

    /** Page 1 of Main, as the app opens it: its cards, live steps, water, the screens it opens. */
    @Test
    public void perDayPageShowsItsCardsCountsStepsAddsWaterAndRefreshesOnReturn() throws Exception {
        BackendServer server = DayScreensTest.signIn(context);
        long week = CommonUtils.getWeekStartMillis();
        // One record falls five days before the week start and one an hour (3,600,000 ms) after
        // it, so the page has records on both sides of the current week.
        DayDataCenter.getInstance().saveHealthRecords(new ArrayList<>(Arrays.asList(
                measure(week - 5 * DAY, 71000, 220, 390), measure(week + 3600000L, 70000, 200, 400))), context);
        // These 5000 stored steps are the base that the sensor readings below add to.
        DayDataCenter.getInstance().saveStep(today, 5000, 1800000L, context);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The counter must be registered before the page opens so that the step service finds a
        // sensor to listen to.
        shadowOf(sensors).addSensor(counter);
        ActivityController<MainActivity> host = openPage();
        View root = host.get().getWindow().getDecorView();
        // The sign count and gym name come from the backend later than the first layout, so the
        // assertions wait for both.
        TestBackend.await(() -> text(root, R.id.per_day_sign_content).equals(context.getString(R.string.body_sign_content, 1)) && text(root, R.id.per_day_gym_name).length() > 0);
        // Expected and actual lists are compared in order, so each expected text lines up with the
        // view id in the same position.
        assertEquals(Arrays.asList("Lin", "20 lessons with a coach", "2100.1.1", "Everyday Fitness Riverside",
                context.getString(R.string.multi_function_train),
                context.getString(R.string.body_achievement_decrease_fat_content, 1.6),
                context.getString(R.string.per_day_step_content, 5000),
                context.getString(R.string.sport_consume_calories, 127),
                context.getString(R.string.intake_calories, 0)), Arrays.asList(
                text(root, R.id.per_day_user_nickname), text(root, R.id.per_day_membership_level),
                text(root, R.id.per_day_member_end_date), text(root, R.id.per_day_gym_name),
                text(root, R.id.per_day_body_target_content), text(root, R.id.per_day_achievement_content),
                text(root, R.id.per_day_step_content), text(root, R.id.tv_calories_per_day_sport_consume),
                text(root, R.id.tv_calories_per_day_intake)));
        // With records saved, the body-problem card must no longer show the not-measured text.
        assertFalse(text(root, R.id.per_day_body_problem_content).equals(context.getString(R.string.body_problem_not_measure_yet)));
        // Opening the page must have started StepService, matched here by class name.
        assertTrue(shadowOf(host.get()).getAllStartedServices().stream()
                .anyMatch(started -> StepService.class.getName().equals(started.getComponent().getClassName())));

        // The counter is cumulative: the first reading, 100, is the baseline, and the second, 107,
        // adds 7, so 5000 becomes 5007.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[]{100}).setTimestamp(1000000000L).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                .setValues(new float[]{107}).setTimestamp(2000000000L).build());
        TestBackend.await(() -> text(root, R.id.per_day_step_content).equals(context.getString(R.string.per_day_step_content, 5007)));

        // The tap shows 200 ml at once, while the save reaches the server asynchronously and is
        // awaited below.
        root.findViewById(R.id.per_day_add_water_button_area).performClick();
        assertEquals(context.getString(R.string.water_ml, 200), text(root, R.id.per_day_water_content));
        // The server record is looked up by the timestamp in seconds, today / 1000, and must hold
        // 200.
        TestBackend.await(() -> server.find("waters", "timestamp", today / 1000) != null
                && server.find("waters", "timestamp", today / 1000).optInt("value") == 200);

        // areas and screens are parallel arrays: clicking areas[i] must start screens[i], so their
        // orders must match.
        int[] areas = {R.id.per_day_body_target_area, R.id.per_day_achievement_area, R.id.per_day_sign_area,
                R.id.per_day_body_detail_area, R.id.per_day_step_area, R.id.per_day_water_area, R.id.per_day_calories_area};
        Class<?>[] screens = {MyTargetActivity.class, AchievementActivity.class, SignTopActivity.class,
                BodyDetailActivity.class, StepTopActivity.class, WaterActivity.class, CaloriesActivity.class};
        Intent targetIntent = null;
        for (int i = 0; i < areas.length; i++) {
            root.findViewById(areas[i]).performClick();
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the first intent, the target screen's, is kept, so that screen can be built
            // below.
            targetIntent = i == 0 ? started : targetIntent;
        }

        // The target screen is built from the exact intent Main started, so it gets the same
        // extras.
        MyTargetActivity target = Robolectric.buildActivity(MyTargetActivity.class, targetIntent).setup().get();
        target.findViewById(R.id.tv_target_recovery_train).performClick();
        target.findViewById(R.id.btn_confirm).performClick();
        // Confirming ends in finish(), which runs after asynchronous work, so the test waits for
        // it.
        TestBackend.await(target::isFinishing);
        // Pausing and resuming stands in for returning from the target screen; the card must then
        // show the newly chosen target.
        host.pause().resume();
        assertEquals(context.getString(R.string.recovery_train), text(root, R.id.per_day_body_target_content));
    }

    /** Main as the app opens it from Splash, the page on top, the step service bound as Android binds it. */
    private ActivityController<MainActivity> openPage() throws Exception {
        Intent stepIntent = new Intent(context, StepService.class);
        // The binder of a created StepService is registered for this intent so that the page's
        // bindService connects as it would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(stepIntent,
                stepIntent.getComponent(), Robolectric.buildService(StepService.class).create().get().onBind(stepIntent));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Splash starts Main only after its own work, so the test waits until an activity start is
        // queued.
        TestBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // setup() takes Main through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** A paused page gets no step counts until it resumes; a page closed before its sign-in count arrives drops it. */
    @Test
    public void pausedPageGetsStepsOnlyOnResumeAndAClosedOneDropsALateCount() throws Exception {
        DayScreensTest.signIn(context);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(counter);
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> host = openPage();
        View root = host.get().getWindow().getDecorView();
        // No steps were saved, so the page first shows 0.
        TestBackend.await(() -> text(root, R.id.per_day_step_content).equals(context.getString(R.string.per_day_step_content, 0)));

        // While paused, the page must not take step counts.
        host.pause();
        for (float count : new float[]{100, 107}) {
            // Timestamps are count × 10,000,000 ns: 1,000,000,000 for 100 and 1,070,000,000 for
            // 107.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter)
                    .setValues(new float[]{count}).setTimestamp((long) count * 10000000L).build());
        }
        // Idling the main looper runs any posted work, so the unchanged 0 shows the paused page
        // really ignored the counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.per_day_step_content, 0), text(root, R.id.per_day_step_content));
        host.resume();
        // On resume the page shows 7, the difference 107 − 100.
        TestBackend.await(() -> text(root, R.id.per_day_step_content).equals(context.getString(R.string.per_day_step_content, 7)));

        // The count asked for on resume lands after the member has left Main.
        DayDataCenter.getInstance().saveSignWeekCount(1, 0, context);
        // The resume requests the sign count, and the page is destroyed before that answer
        // arrives.
        host.pause().resume().pause().stop().destroy();
        // The wait ends when the server's count replaces the 0 saved above, after the activity is
        // gone.
        TestBackend.await(() -> DayDataCenter.getInstance().loadSignWeekCount(1, context) == 1);
    }

    /** A cup the server fails to save is kept here, and the page and the water screen say it failed. */
    @Test
    public void waterTheServerFailsToSaveSaysSo() throws Exception {
        BackendServer server = DayScreensTest.signIn(context);
        ActivityController<MainActivity> host = openPage();
        View root = host.get().getWindow().getDecorView();
        // Every water save now fails with a 500 refusal.
        server.route("/waters/update", call -> {
            throw new BackendServer.Refusal(500, "DAY_DATA_FAIL");
        });
        root.findViewById(R.id.per_day_add_water_button_area).performClick();
        // The failure shows a toast; ShadowToast counts across the whole test, so each later
        // failure raises the count by one.
        TestBackend.await(() -> ShadowToast.shownToastCount() == 1);
        // The cup stays on the page even though the server refused it.
        assertEquals(context.getString(R.string.water_ml, 200), text(root, R.id.per_day_water_content));

        root.findViewById(R.id.per_day_water_area).performClick();
        // The water screen is built from the intent the area click started.
        WaterActivity water = Robolectric.buildActivity(WaterActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup().get();
        water.findViewById(R.id.iv_add_water).performClick();
        TestBackend.await(() -> ShadowToast.shownToastCount() == 2);
        water.findViewById(R.id.btn_reset_water).performClick();
        TestBackend.await(() -> ShadowToast.shownToastCount() == 3);
        // The reset failure is reported with the network-failure text.
        assertEquals(context.getString(R.string.str_err_network_failure), ShadowToast.getTextOfLatestToast());
    }
}
