/*
 * Drives MainActivity under Robolectric against the test backend, opening it the way a push
 * message does, with the page and sub-tab given as intent extras. Each test signs a seeded user
 * in, builds Main through the main helper and waits with TestBackend.await until the lists the
 * pages load from the backend are filled. It then clicks views and compares their texts. Screens
 * that Main starts are built by hand from the recorded intents, and their results go back to Main
 * through receiveResult. The gym test also recreates Main to check that the chosen sub-tab
 * survives.
 */
package com.taltalia.everyday;

import static com.taltalia.everyday.CoachTesting.row;
import static com.taltalia.everyday.CoachTesting.settle;
import static com.taltalia.everyday.CoachTesting.signIn;
import static com.taltalia.everyday.CoachTesting.text;
import static com.taltalia.everyday.CoachTesting.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.taltalia.TestBackend;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.steps.StepService;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** The coach page (Main's page 2) and the gym page (page 3), opened as a push message opens them. */
@RunWith(RobolectricTestRunner.class)
public class CoachPagesTest {
    /**
     * Started in setUp before each test; tests read and change its rows, as the coach test does
     * with the user's ID card.
     */
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // Today's update prompt counts as shown; Android binds the per-day page to its step service.
        app.getSharedPreferences("user_version_dialog", Context.MODE_PRIVATE).edit()
                .putLong("check_version_timestamp", CommonUtils.getTodayStartMillis()).commit();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
                Robolectric.buildService(StepService.class).create().get().onBind(new Intent()));
    }

    /** Main on a page and sub-tab, with the pages' first loads done. */
    private ActivityController<MainActivity> main(int page, int subTab) throws InterruptedException {
        // Page indexes count from zero, so 1 opens the coach page and 2 the gym page. setup() runs
        // Main through create, start and resume, and settle() then lets the first loads finish
        // before the caller reads views.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("show_one_level_pager", page).putExtra("show_two_level_pager", subTab)).setup();
        settle();
        return main;
    }

    /**
     * Returns the fragment now attached to a container, which tells which sub-tab's screen the
     * coach page shows.
     */
    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void coachPageOffersTrialsWhichNeedAPhotoAndAValidIdCard() throws Exception {
        signIn("13800000003");
        MainActivity main = main(1, 0).get();
        ListView stars = (ListView) main.findViewById(R.id.lv_start_coach);
        ListView others = (ListView) main.findViewById(R.id.lv_profession_coach);
        // The coach lists fill only once the backend answers, so the test waits for both star
        // coaches before reading rows.
        TestBackend.await(() -> stars.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Chen", "Li"), texts(stars, R.id.coach_name_big));
        assertEquals("Senior coach", text(row(stars, 0), R.id.coach_type_title));
        assertEquals("Strength and conditioning, ten years.", text(row(stars, 0), R.id.coach_desc));
        assertEquals(app.getString(R.string.text_try_book_coach), text(row(stars, 0), R.id.btn_coach_free_try));
        // Clicking the selector makes the second coach list visible.
        main.findViewById(R.id.coach_other_selector).performClick();
        assertEquals(View.VISIBLE, others.getVisibility());
        assertEquals(Arrays.asList("Zhou", "Wu"), texts(others, R.id.coach_name_big));

        // The seeded ID card number fails its check digit: the dialog offers the profile screen.
        row(stars, 0).findViewById(R.id.btn_coach_free_try).performClick();
        // The refusal comes as the app's UpdateDialog, whose confirm button here leads to the
        // profile screen.
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_must_be_download_photo), dialog.getMessageView().getText().toString());
        assertEquals(app.getString(R.string.go_to_setting), dialog.getConfirmButton().getText().toString());
        dialog.getConfirmButton().performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With a valid number the trial is booked, and the coach's button tells so.
        server.find("users", "id", 3).put("id_card", "11010519491231002X");
        // Signing in again after the edit makes the next click run against the user as the server
        // now holds it.
        signIn("13800000003");
        row(stars, 0).findViewById(R.id.btn_coach_free_try).performClick();
        // Robolectric only records started activities, so the reserve screen is built by hand from
        // the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ConfirmReserveActivity reserve = Robolectric.buildActivity(ConfirmReserveActivity.class, intent).setup().get();
        assertEquals(reserve.getString(R.string.is_confirm_coach_booked), text(reserve.getWindow().getDecorView(), R.id.confirm_notification));
        reserve.findViewById(R.id.btn_confirm).performClick();
        // The booking request completes asynchronously; RESULT_OK is set once it succeeds, and the
        // notification then shows the success text.
        TestBackend.await(() -> shadowOf(reserve).getResultCode() == Activity.RESULT_OK);
        assertEquals(reserve.getString(R.string.text_try_success), text(reserve.getWindow().getDecorView(), R.id.confirm_notification));
        reserve.findViewById(R.id.btn_cancel).performClick();
        // Handing RESULT_OK back to Main, as a return from the reserve screen would, makes the
        // coach list refresh. Only the booked coach's button is then disabled and relabelled; the
        // second coach's stays usable.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        TestBackend.await(() -> !row(stars, 0).findViewById(R.id.btn_coach_free_try).isEnabled());
        assertEquals(app.getString(R.string.text_try_already_book), text(row(stars, 0), R.id.btn_coach_free_try));
        assertTrue(row(stars, 1).findViewById(R.id.btn_coach_free_try).isEnabled());
    }

    @Test
    public void coachPageOfAMemberHasThreeTabsThatTheIntentCanPick() throws Exception {
        signIn("13800000000");
        // Sub-tab 2 from the intent opens the team list directly. The settle() after each radio
        // click lets the fragment swap run before the container is read.
        MainActivity main = main(1, 2).get();
        assertTrue(shown(main, R.id.fragment_coach2_container) instanceof CoachTeamFragment);
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_2).performClick();
        settle();
        assertTrue(shown(main, R.id.fragment_coach2_container) instanceof LessonRecordFragment);
        main.findViewById(R.id.fragment_coach2_tool_bar_radio_1).performClick();
        settle();
        assertTrue(shown(main, R.id.fragment_coach2_container) instanceof CoachMyCoachFragment);
    }

    @Test
    public void gymPageShowsTheGymItsTimetableByDayAndItsNotices() throws Exception {
        signIn("13800000000");
        // The controller is kept so the activity can be recreated at the end of the test.
        ActivityController<MainActivity> host = main(2, 0);
        MainActivity main = host.get();
        ViewGroup rooms = (ViewGroup) main.findViewById(R.id.ll_gym_rooms);
        // Waits for both rooms and the gym's name, which arrive from the backend; the name view
        // serves as its own search root for text().
        TestBackend.await(() -> rooms.getChildCount() == 2 && text(main.findViewById(R.id.tv_gym_name), R.id.tv_gym_name).length() > 0);
        // The root of the name field is the search root for all the introduction fields below.
        View intro = main.findViewById(R.id.tv_gym_name).getRootView();
        assertEquals(Arrays.asList("Everyday Fitness Riverside", "12 River Road", "010-88886666",
                        app.getString(R.string.gym_opening_hours, "06:00", "22:00")),
                Arrays.asList(text(intro, R.id.tv_gym_name), text(intro, R.id.tv_gym_location), text(intro, R.id.tv_gym_tel),
                        text(intro, R.id.tv_gym_opening_hours)));
        // Index 1 is the second room row.
        assertEquals("Studio A", text(rooms.getChildAt(1), R.id.tv_gym_room_name));

        main.findViewById(R.id.fragment_tool_bar_radio_2).performClick();
        settle();
        // Day buttons use the Calendar day constants as view ids. Monday has no classes and is
        // read at once, while Sunday's single class is awaited.
        main.findViewById(Calendar.MONDAY).performClick();
        ListView classes = (ListView) main.findViewById(R.id.lv_schedules);
        assertEquals(0, classes.getAdapter().getCount());
        main.findViewById(Calendar.SUNDAY).performClick();
        TestBackend.await(() -> classes.getAdapter().getCount() == 1);
        View yoga = row(classes, 0);
        // The level text comes from a format string filled with level 1, as the opening hours
        // above come from one filled with two times.
        assertEquals(Arrays.asList("09:00-10:00", "Yoga", "Chen", app.getString(R.string.gym_schedule_level, 1), "Studio A"),
                Arrays.asList(text(yoga, R.id.tv_schedule_time), text(yoga, R.id.tv_schedule_name),
                        text(yoga, R.id.tv_schedule_coach), text(yoga, R.id.tv_schedule_level), text(yoga, R.id.tv_schedule_room)));

        main.findViewById(R.id.fragment_tool_bar_radio_3).performClick();
        settle();
        ListView notices = (ListView) main.findViewById(R.id.lv_gym_notices);
        TestBackend.await(() -> notices.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("New spinning bikes", "Pool closed for cleaning"), texts(notices, R.id.tv_notice_title));
        // The date is formatted with the app's own formatter, so the expected text follows the
        // same locale and time zone as the screen.
        assertEquals(CommonUtils.formatFullDate(1719792000000L), text(row(notices, 0), R.id.tv_notice_date));
        assertEquals("Studio A has twenty new bikes.", text(row(notices, 0), R.id.tv_notice_info));

        // Turning the phone recreates Main on the gym page, whose restored page keeps its sub-tab.
        host.recreate();
        settle();
        // The notices tab, the third radio, is still checked after recreation.
        assertTrue(((RadioButton) host.get().findViewById(R.id.fragment_tool_bar_radio_3)).isChecked());
    }
}
