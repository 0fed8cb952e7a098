/*
 * Exercises the body screens through Robolectric with a signed-in member: the detail screen, the
 * manual entry screen and the scale screen, whose Bluetooth link is played by the StandInScale
 * shadows. Records come either from upload, which builds a BodyReport and sends it through
 * MeasureUploader, or from driving the measuring screens, and the server's measures table shows
 * what arrived. Measuring screens are started from the detail screen, and their result is fed back
 * with receiveResult so the detail screen reloads. Every test logs in first and ends by switching
 * the scale off and stopping the server.
 */
package com.taltalia.everyday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taltalia.TestBackend;
import com.taltalia.data.ApiError;
import com.taltalia.data.LoginCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.data.MeasureCallback;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.body.BodyReport;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.standin.BackendServer;
import com.taltalia.standin.scale.StandInScale;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

/** Body detail, manual measurement and measurement on the (stand-in) scale, as the user does them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInScale.Radio.class, StandInScale.Link.class})
public class BodyMeasureTest {
    // The application context, used for string, colour and resource lookups and for the managers'
    // calls.
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    // Set by the login callback. upload uses its id and height, and the scale test compares its
    // age with what the scale received.
    private UserProfile user;

    @Before
    public void logIn() throws Exception {
        server = TestBackend.start();
        LoginManager.getInstance().login("13800000000", "123456", app, new LoginCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                user = profile;
            }

            @Override
            public void onError(ApiError error) {
                // A failed login is turned into an AssertionError instead of leaving the wait to
                // run on.
                throw new AssertionError(error.getErrorMessage());
            }
        });
        TestBackend.await(() -> user != null);
    }

    @After
    public void tearDown() {
        // The scale is switched off first so no scale stays in range for the next test.
        StandInScale.switchOff();
        server.stop();
    }

    // Reads a TextView's text by id on a screen. The overload below does the same inside one table
    // row.
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int shown(View row) {
        // The visibility of the row's detail area, the part that opens when the row is clicked.
        return row.findViewById(R.id.body_detail_element_detail_area).getVisibility();
    }

    private static int image(ImageView view) {
        // The resource id the drawable was created from, so images can be compared as R.mipmap
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Uploads a record as a measuring screen does. */
    private MeasureRecord upload(int weight, int fat, int muscle) throws Exception {
        // Weights are kept as thousandths of the entered figure (72.5 becomes 72500) and ratios as
        // tenths of a percent (250 shows as 25.0%).
        MeasureRecord record = new BodyReport("00:00:00:00:00:00", weight, user.getHeight(), fat, muscle).toRecord(user.getId());
        final boolean[] done = {false};
        MeasureUploader.getInstance().uploadRecord(user.getId(), record, app, new MeasureCallback() {
            @Override
            public void onSuccess(ArrayList<MeasureRecord> records) {
                done[0] = true;
            }

            @Override
            public void onError(ApiError error) {
                throw new AssertionError(error.getErrorMessage());
            }
        });
        // Waits for the upload so the record is on the server before any screen is built.
        TestBackend.await(() -> done[0]);
        return record;
    }

    private JSONObject onlyServerRecord() throws Exception {
        JSONArray measures = server.table("measures");
        // Exactly one record must be on the server, so a second upload or a double send fails
        // here.
        assertEquals(1, measures.length());
        JSONObject values = new JSONObject();
        JSONArray items = measures.getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.length(); ++i) {
            // Items are flattened into a type-to-value map so callers can read weight, fat and the
            // rest by name.
            values.put(items.getJSONObject(i).getString("type"), items.getJSONObject(i).getInt("value"));
        }
        return values.put("dev_mac", measures.getJSONObject(0).getString("dev_mac"));
    }

    @Test
    public void detailShowsTheLatestMeasurementAndOpensOneRowAtATime() throws Exception {
        BodyDetailActivity empty = Robolectric.buildActivity(BodyDetailActivity.class).setup().get();
        assertEquals("Lin", text(empty, R.id.body_detail_user_nickname));
        assertEquals(app.getString(R.string.body_conclusion_not_measure), text(empty, R.id.body_detail_conclusion));
        // With no record, the table has no rows and the conclusion says nothing was measured.
        assertEquals(0, ((TableLayout) empty.findViewById(R.id.body_detail_table)).getChildCount());

        MeasureRecord record = upload(70000, 250, 380);
        BodyDetailActivity detail = Robolectric.buildActivity(BodyDetailActivity.class).setup().get();
        assertEquals("80", text(detail, R.id.body_detail_score_number));
        // Fat at 25.0% is at or above the high start of 21.0% and below the very high start of
        // 26.0% shown in the row. That gives the high-fat conclusion and a score of 80.
        assertEquals(app.getString(R.string.body_conclusion_high_fat), text(detail, R.id.body_detail_conclusion));
        assertEquals(new SimpleDateFormat("yyyy - MM - dd HH : mm").format(new Date(record.getTimestamp())),
                text(detail, R.id.body_detail_measure_date_time));
        TableLayout table = detail.findViewById(R.id.body_detail_table);
        assertEquals(6, table.getChildCount()); // weight, BMI, fat mass, fat, muscle mass, muscle
        View fatRow = table.getChildAt(3);
        View bmiRow = table.getChildAt(1);
        assertEquals(app.getString(R.string.body_fat_title), text(fatRow, R.id.body_detail_item_title));
        assertEquals("25.0%", text(fatRow, R.id.body_detail_item_value));
        // Clicking a row opens its detail area with the range marks, the indicator and the text.
        fatRow.performClick();
        assertEquals(View.VISIBLE, shown(fatRow));
        assertEquals("10.0% 21.0% 26.0%", text(fatRow, R.id.body_detail_element_range_normal_begin) + " "
                + text(fatRow, R.id.body_detail_element_range_high_begin) + " "
                + text(fatRow, R.id.body_detail_element_range_very_high_begin));
        assertEquals(R.mipmap.body_detail_position_indicator_high,
                image(fatRow.findViewById(R.id.body_detail_element_indicator_position)));
        assertEquals(app.getString(R.string.body_item_conclusion_fat_high), text(fatRow, R.id.body_detail_element_description));
        // Opening another row closes the open one, and clicking an open row closes it again.
        bmiRow.performClick();
        assertEquals(View.GONE, shown(fatRow));
        assertEquals(View.VISIBLE, shown(bmiRow));
        assertEquals("22.5", text(bmiRow, R.id.body_detail_item_value));
        bmiRow.performClick();
        assertEquals(View.GONE, shown(bmiRow));
    }

    @Test
    public void theActionBarDeletesTheLastMeasurement() throws Exception {
        upload(70000, 250, 380);
        BodyDetailActivity detail = Robolectric.buildActivity(BodyDetailActivity.class).setup().get();
        View delete = detail.findViewById(R.id.rl_common_actionbar_save);
        ImageView icon = detail.findViewById(R.id.iv_common_actionbar_save);
        // With a record present, the action bar's save slot becomes a clickable delete button.
        assertTrue(delete.isClickable() && icon.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.delete_button, image(icon));
        delete.performClick();
        // Deletion finishes later, so the wait ends when the screen falls back to the not-measured
        // conclusion.
        TestBackend.await(() -> text(detail, R.id.body_detail_conclusion).equals(app.getString(R.string.body_conclusion_not_measure)));
        assertEquals(0, server.table("measures").length());
        // With nothing left to delete, the button is hidden and no longer clickable.
        assertFalse(delete.isClickable() || icon.getVisibility() == View.VISIBLE);
    }

    @Test
    public void scaleRatiosAndBoneAreRoundedToTheUnitKept() {
        BodyFatInfo info = new BodyFatInfo();
        // Scale strings are parsed into the record's units. "17.9%" and "38.6%" become 179 and 386
        // tenths of a percent, and bone "3.3" becomes 1650, 500 times the figure.
        info.setFatRatio("17.9%");
        info.setMuscleRatio("38.6%");
        info.setBoneWeight("3.3");
        BodyReport report = new BodyReport("00:00:00:00:00:00", 78600, 176);
        report.applyMeasurement(info);
        MeasureRecord record = report.toRecord(user.getId());
        assertEquals("179 386 1650", record.getValue("fat") + " " + record.getValue("muscle") + " " + record.getValue("bone"));
    }

    @Test
    public void perDayIndicatorTellsGoodFromProblem() throws Exception {
        ImageView indicator = new ImageView(app);
        TextView score = new TextView(app);
        // A null record counts as a problem and shows the not-measured text.
        BodyDetailActivity.setIndicatorImage(user, null, indicator);
        BodyDetailActivity.setScoreColor(user, null, score, app);
        assertEquals(R.mipmap.per_day_body_problem, image(indicator));
        assertEquals(app.getString(R.string.body_problem_not_measure_yet), score.getText().toString());

        MeasureRecord problem = upload(70000, 250, 380); // high fat: score 80
        BodyDetailActivity.setIndicatorImage(user, problem, indicator);
        BodyDetailActivity.setScoreColor(user, problem, score, app);
        assertEquals(R.mipmap.per_day_body_problem, image(indicator));
        assertEquals(app.getString(R.string.body_high_fat_description), score.getText().toString());
        assertEquals(app.getColor(R.color.per_day_body_problem), score.getCurrentTextColor());

        // Fat at 18.0% is below the high start of 21.0%, so the same weight and muscle give the
        // good indicator and the healthy colour.
        MeasureRecord good = upload(70000, 180, 380);
        BodyDetailActivity.setIndicatorImage(user, good, indicator);
        BodyDetailActivity.setScoreColor(user, good, score, app);
        assertEquals(R.mipmap.body_state_good_indicator, image(indicator));
        assertEquals(app.getString(R.string.body_health_description), score.getText().toString());
        assertEquals(app.getColor(R.color.per_day_body_healthy), score.getCurrentTextColor());
    }

    @Test
    public void manualMeasurementIsUploadedAndShown() throws Exception {
        BodyDetailActivity detail = Robolectric.buildActivity(BodyDetailActivity.class).setup().get();
        // The detail screen starts the manual screen for a result. The test builds that screen
        // from the captured intent, as the system would.
        detail.findViewById(R.id.body_detail_measure_manually_group).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        ManualMeasureActivity manual = Robolectric.buildActivity(ManualMeasureActivity.class, intent).setup().get();
        manual.findViewById(R.id.measure_manually_fat_ratio_group).performClick();
        // Clicking a field's group moves focus into its edit box.
        assertTrue(manual.findViewById(R.id.measure_manually_fat_ratio_edit).hasFocus());
        ((EditText) manual.findViewById(R.id.measure_manually_weight_edit)).setText("72.5");
        ((EditText) manual.findViewById(R.id.measure_manually_fat_ratio_edit)).setText("18.5");
        ((EditText) manual.findViewById(R.id.measure_manually_muscle_ratio_edit)).setText("40");
        manual.findViewById(R.id.btn_confirm).performClick();
        TestBackend.await(manual::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manual).getResultCode());
        JSONObject values = onlyServerRecord();
        // The typed values are stored scaled: 72.5 as 72500, 18.5% as 185 and 40% as 400.
        assertEquals("00:00:00:00:00:00 72500 185 400", values.getString("dev_mac") + " "
                + values.getInt("weight") + " " + values.getInt("fat") + " " + values.getInt("muscle"));

        // Feeding the result back makes the detail screen load the new record, and 72.5 is shown
        // as 145 jin, twice the typed figure.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("100", text(detail, R.id.body_detail_score_number));
        TableLayout table = detail.findViewById(R.id.body_detail_table);
        assertEquals(6, table.getChildCount());
        assertEquals("145" + app.getString(R.string.weight_unit_jin), text(table.getChildAt(0), R.id.body_detail_item_value));
    }

    @Test
    public void manualChecksShowWhatIsWrong() throws Exception {
        Intent intent = new Intent(app, ManualMeasureActivity.class).putExtra("measure_uid", user.getId());
        // Without the measure_user_height extra, the screen shows the height-failed toast and
        // finishes at once.
        ManualMeasureActivity noHeight = Robolectric.buildActivity(ManualMeasureActivity.class, intent).setup().get();
        assertTrue(noHeight.isFinishing());
        assertEquals(app.getString(R.string.get_user_height_failed), ShadowToast.getTextOfLatestToast());

        intent.putExtra("measure_user_height", 176);
        ManualMeasureActivity manual = Robolectric.buildActivity(ManualMeasureActivity.class, intent).setup().get();
        // Each row gives the weight, fat and muscle texts and the name of the string the toast
        // must show. Weights of 30 and 500.1 are rejected, as are 100% fat and -1% muscle, and a
        // lone "." in any field is reported as that field being invalid.
        String[][] cases = {{"30", "", "", "weight_invalid"}, {"500.1", "", "", "weight_invalid"},
                {"60", "100", "", "fat_ratio_invalid"}, {"60", "20", "-1", "muscle_ratio_invalid"},
                {".", "", "", "weight_invalid"}, {"60", ".", "", "fat_ratio_invalid"}, {"60", "20", ".", "muscle_ratio_invalid"}};
        for (String[] c : cases) {
            ((EditText) manual.findViewById(R.id.measure_manually_weight_edit)).setText(c[0]);
            ((EditText) manual.findViewById(R.id.measure_manually_fat_ratio_edit)).setText(c[1]);
            ((EditText) manual.findViewById(R.id.measure_manually_muscle_ratio_edit)).setText(c[2]);
            manual.findViewById(R.id.btn_confirm).performClick();
            // The expected message is looked up by resource name, so the case table can name it as
            // text.
            int expected = app.getResources().getIdentifier(c[3], "string", app.getPackageName());
            assertEquals(Arrays.toString(c), app.getString(expected), ShadowToast.getTextOfLatestToast());
            // After a rejected value, the confirm button stays enabled so the member can correct
            // it and try again.
            assertTrue(manual.findViewById(R.id.btn_confirm).isEnabled());
        }
        assertTrue(!manual.isFinishing());
        // No rejected entry reaches the server.
        assertEquals(0, server.table("measures").length());
    }

    @Test
    public void measuresOnTheScaleAndUploads() throws Exception {
        // The shadow reports Bluetooth as on, so the screen does not ask to enable it. The last
        // test covers that other path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The scale is switched on with a device name and 78.6. The screen shows 157.2 jin, twice
        // that, and the server stores 78600.
        StandInScale scale = StandInScale.switchOn("JHJK-BF01", 78.6f);
        BodyDetailActivity detail = Robolectric.buildActivity(BodyDetailActivity.class).setup().get();
        detail.findViewById(R.id.body_detail_measure_auto_group).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        AutoMeasureActivity auto = Robolectric.buildActivity(AutoMeasureActivity.class, intent).setup().get();
        assertEquals(String.format(app.getString(R.string.scale_con_welcome), "Lin"), text(auto, R.id.scale_con_welcome_text));
        // Waits first for the measuring part to appear, then for the screen to finish after
        // saving.
        TestBackend.await(() -> auto.findViewById(R.id.scale_measure_part).getVisibility() == View.VISIBLE);
        TestBackend.await(auto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        assertEquals("157.2 " + app.getString(R.string.weight_unit_jin), text(auto, R.id.scale_measure_weight_number)
                + " " + text(auto, R.id.scale_measure_weight_unit));
        assertEquals(app.getString(R.string.measure_done_saving), text(auto, R.id.scale_measuring_info));
        // the scale got the user's age, sex and height, and the session ended with "measure done"
        assertEquals(user.getAge() + " 2 176", scale.age + " " + scale.sex + " " + scale.height);
        // Iterating received to its end leaves last holding the final frame sent to the scale.
        byte[] last = null;
        for (byte[] frame : scale.received) {
            last = frame;
        }
        assertEquals("[34, -3, 0]", Arrays.toString(last));
        JSONObject values = onlyServerRecord();
        assertEquals(scale.address, values.getString("dev_mac"));
        assertEquals(78600, values.getInt("weight"));
        // The test gives the scale only a weight, so fat, muscle and bmr are only required to be
        // positive. The message prints every value if this fails.
        assertTrue(values.toString(), values.getInt("fat") > 0 && values.getInt("muscle") > 0 && values.getInt("bmr") > 0);

        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        // A scale record carries more values than a manual one, so the table grows from six rows
        // to eleven.
        assertEquals(11, ((TableLayout) detail.findViewById(R.id.body_detail_table)).getChildCount());
    }

    @Test
    public void leavingTheScaleScreenEndsItsDotsAndItsSearch() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Threads alive before the screen starts, so the blinking thread the screen creates can be
        // picked out by its class name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AutoMeasureActivity> screen = Robolectric.buildActivity(AutoMeasureActivity.class).setup();
        Thread dots = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("DotBlinker")).findFirst().get();
        BluetoothAdapter radio = ((BluetoothManager) screen.get().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Starting the screen starts a device search on the adapter.
        assertTrue(radio.isDiscovering());
        screen.get().onBackPressed();
        // Back, then pause, stop and destroy, as when the member leaves. The search must stop and
        // the blinking thread must end within two seconds.
        screen.pause().stop().destroy();
        assertFalse(radio.isDiscovering());
        dots.join(2000);
        assertFalse(dots.isAlive());
    }

    @Test
    public void scaleSessionEndsAsTheCodeSaysWhenCancelledRefusedLostOrNotFound() throws Exception {
        // Bluetooth off: the screen asks to switch it on; refused, it closes
        AutoMeasureActivity refused = Robolectric.buildActivity(AutoMeasureActivity.class).setup().get();
        // With Bluetooth off, the screen's first step is a request to enable it.
        Intent ask = shadowOf(refused).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(refused).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.str_bluetooth_open_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // cancel while connecting
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is now on but no scale is switched on, so the screen is still connecting when
        // cancel is clicked.
        AutoMeasureActivity cancelled = Robolectric.buildActivity(AutoMeasureActivity.class).setup().get();
        cancelled.findViewById(R.id.scale_con_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // the scale drops the link before a steady weight: "measure failed", closed 1.8 s later
        StandInScale scale = StandInScale.switchOn("JHJK-BF01", 70f);
        // The scale never sends a steady reading, so the session cannot complete before the link
        // drops.
        scale.unstableReadings = Integer.MAX_VALUE;
        AutoMeasureActivity lost = Robolectric.buildActivity(AutoMeasureActivity.class).setup().get();
        // Waits until the scale has received a frame, so the link is up before the scale is
        // switched off.
        TestBackend.await(() -> !scale.received.isEmpty());
        StandInScale.switchOff();
        TestBackend.await(() -> app.getString(R.string.measure_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!lost.isFinishing());
        // The screen stays open with the toast and finishes only after 1800 ms of main looper time
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(lost.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lost).getResultCode());

        // no scale in range: after five scan windows (about 38 s) it gives up
        AutoMeasureActivity alone = Robolectric.buildActivity(AutoMeasureActivity.class).setup().get();
        // The 45 s limit is longer than the give-up time, so the loop normally ends when the
        // screen finishes, but the test cannot hang if it never does. Each pass runs due
        // main-thread work and lets real time pass.
        long deadline = System.currentTimeMillis() + 45000;
        while (!alone.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(app.getString(R.string.connect_time_out), ShadowToast.getTextOfLatestToast());
        assertTrue(alone.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alone).getResultCode());
    }
}
