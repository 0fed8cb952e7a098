/*
 * Exercises the member's coach screens under Robolectric: the my-coach fragment with its day grid
 * of slots, booking and cancelling from that grid, switching coach, the lesson records with their
 * photos, and the coach team list. Fragments are shown through CoachTesting.show and bookings are
 * seeded with CoachTesting.book. Each test waits with TestBackend.await until data from the
 * backend reaches the views. Activities the fragments start are built from the recorded intents,
 * and their results come back through receiveResult or by pausing and resuming the fragment. Slot
 * cells are compared by background colour: the main colour marks the member's own bookings, grey
 * marks another user's, and no background marks a free slot.
 */
package com.taltalia.everyday;

import static com.taltalia.everyday.CoachTesting.DAY;
import static com.taltalia.everyday.CoachTesting.row;
import static com.taltalia.everyday.CoachTesting.settle;
import static com.taltalia.everyday.CoachTesting.show;
import static com.taltalia.everyday.CoachTesting.signIn;
import static com.taltalia.everyday.CoachTesting.text;
import static com.taltalia.everyday.CoachTesting.texts;
import static com.taltalia.everyday.CoachTesting.todayPlus;
import static com.taltalia.everyday.CoachTesting.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltalia.TestBackend;
import com.taltalia.data.Coach;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoachScreensTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    /**
     * Returns 0 when the cell has no background, which the tests read as a free slot; any
     * background present is taken to be a ColorDrawable.
     */
    private static int color(View cell) {
        View area = cell.findViewById(R.id.rl_my_coach_order_time_list);
        return area.getBackground() == null ? 0 : ((ColorDrawable) area.getBackground()).getColor();
    }

    /**
     * Waits until both the coach name and the viewing date are filled, the two loads that the
     * tests below read first.
     */
    private static CoachMyCoachFragment showMyCoach() throws InterruptedException {
        CoachMyCoachFragment fragment = show(new CoachMyCoachFragment());
        TestBackend.await(() -> text(fragment.getView(), R.id.fragment_my_coach_name).length() > 0
                && !text(fragment.getView(), R.id.my_coach_viewing_date_txt).isEmpty());
        return fragment;
    }

    @Test
    public void myCoachShowsTheCoachTheRemainingLessonsMyDaysAndTheDayGrid() throws Exception {
        // Booking 10 belongs to the signed-in member, user 1, and booking 11 to another user; both
        // are tomorrow, at 10:00 and 14:00.
        CoachTesting.book(server, 10, 1, todayPlus(1, 10));
        CoachTesting.book(server, 11, 2, todayPlus(1, 14));
        signIn("13800000000");
        CoachMyCoachFragment fragment = showMyCoach();
        View root = fragment.getView();
        assertEquals("Chen", text(root, R.id.fragment_my_coach_name));
        assertEquals(View.VISIBLE, root.findViewById(R.id.fragment_my_coach_flag).getVisibility());
        assertEquals("Senior coach", text(root, R.id.fragment_my_coach_title));
        // The remaining count of 15 is the same number the card list shows in the booking test.
        assertEquals(ui(R.string.text_remain_lesson_count, 15), text(root, R.id.my_coach_course_remain_text));
        assertEquals(View.GONE, root.findViewById(R.id.my_coach_course_remain_money_text).getVisibility());

        // The day of my next booking is chosen; its cells 10:00-11:00 are mine, 14:00-15:00 another's.
        long tomorrow = todayPlus(1, 0);
        assertTrue(text(root, R.id.my_coach_viewing_date_txt).startsWith(CommonUtils.formatFullDate(tomorrow)));
        GridView times = (GridView) root.findViewById(R.id.gv_my_coach_times);
        // Thirty half-hour cells run from 08:00 to 23:00, with cell n starting at 08:00 plus n
        // half hours. So 10:00-11:00 is cells 4 and 5, and 14:00-15:00 is cells 12 and 13.
        assertEquals(30, times.getAdapter().getCount());
        int mine = CommonUtils.getColor(R.color.main_color, fragment.getContext());
        int other = CommonUtils.getColor(R.color.text_box_content_gray, fragment.getContext());
        // Cells 3, 11 and 14 border the bookings and stay free.
        assertEquals(Arrays.asList(0, mine, mine, 0, other, other, 0),
                Arrays.asList(color(row(times, 3)), color(row(times, 4)), color(row(times, 5)), color(row(times, 11)),
                        color(row(times, 12)), color(row(times, 13)), color(row(times, 14))));
        GridView dates = (GridView) root.findViewById(R.id.gv_my_coach_calendar);
        // Dates sit seven to a row, so the position is the days since the week start modulo 7; a
        // tomorrow that is 7 days after the week start lands at 0.
        int cell = (int) ((tomorrow - CommonUtils.getWeekStartMillis()) / DAY) % 7;
        assertEquals(CommonUtils.formatDay(tomorrow), text(row(dates, cell), R.id.tv_my_coach_date));

        // Switching coach: the gym's coaches with Chen marked; Li comes back.
        root.findViewById(R.id.rl_select_other_coach_click_area).performClick();
        // The list opens with coach id 1, Chen, marked as the current choice.
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("already_select_coach_id", 0));
        SelectOtherCoachActivity select = Robolectric.buildActivity(SelectOtherCoachActivity.class, intent).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lv_select_coach);
        TestBackend.await(() -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Chen", "Li", "Zhou", "Wu"), texts(list, R.id.tv_select_coach_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_select_coach_mark).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.iv_select_coach_mark).getVisibility());
        // Chooses Li at position 1 with row id 2, and the screen then sets RESULT_OK with the
        // chosen Coach as a serializable extra.
        list.performItemClick(row(list, 1), 1, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("Li", ((Coach) result.getSerializableExtra("result_select_coach")).getName());
        // Handing the result to the host activity reaches the fragment, which switches to Li; the
        // flag shown for Chen is hidden for Li.
        shadowOf(fragment.getActivity()).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals("Li", text(root, R.id.fragment_my_coach_name));
        assertEquals(View.GONE, root.findViewById(R.id.fragment_my_coach_flag).getVisibility());
    }

    @Test
    public void aFreeCellBooksWithAUsableCardAndTheGridShowsItOnReturn() throws Exception {
        CoachTesting.book(server, 10, 1, todayPlus(1, 10));
        signIn("13800000000");
        CoachMyCoachFragment fragment = showMyCoach();
        GridView times = (GridView) fragment.getView().findViewById(R.id.gv_my_coach_times);
        // settle() lets the grid lay out its cells before one is clicked.
        settle();
        // Cell 16 starts at 16:00, and a click on a free cell asks for one hour, 16:00-17:00.
        row(times, 16).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(todayPlus(1, 16), intent.getLongExtra("order_my_coach_start_time", 0));
        assertEquals(todayPlus(1, 17), intent.getLongExtra("order_my_coach_end_time", 0));

        ConfirmBookActivity book = Robolectric.buildActivity(ConfirmBookActivity.class, intent).setup().get();
        assertTrue(text(book.getWindow().getDecorView(), R.id.confirm_notification).startsWith(ui(R.string.text_confirm_booked, "16:00-17:00")));
        ListView cards = (ListView) book.findViewById(R.id.valid_member_card_list);
        // Only one card is usable at this slot: the coach-lesson card with 15 lessons left.
        TestBackend.await(() -> cards.getAdapter().getCount() == 1);
        assertEquals("20 lessons with a coach", text(row(cards, 0), R.id.tv_member_card_name));
        assertEquals(ui(R.string.text_card_remain) + 15, text(row(cards, 0), R.id.tv_remain));
        // The cards usable at this slot leave the member's two cards as they are.
        assertEquals(2, ActivityHelper.getInstance(book, null).getCardPurchases(book).size());
        book.findViewById(R.id.btn_confirm).performClick();
        TestBackend.await(() -> book.findViewById(R.id.btn_confirm).getVisibility() == View.GONE
                && book.findViewById(R.id.confirm_progress_par).getVisibility() == View.GONE);
        assertEquals(book.getString(R.string.order_my_coach_success_notify), text(book.getWindow().getDecorView(), R.id.confirm_notification));
        book.findViewById(R.id.btn_cancel).performClick();
        assertTrue(book.isFinishing());

        // Pausing and resuming the fragment, as a return from the booking screen would, reloads
        // the grid. The new one-hour booking then colours cells 16 and 17.
        fragment.onPause();
        fragment.onResume();
        int mine = CommonUtils.getColor(R.color.main_color, fragment.getContext());
        TestBackend.await(() -> color(row(times, 16)) == mine && color(row(times, 17)) == mine);
    }

    @Test
    public void myCellAsksBeforeCancellingAndCancellingFreesIt() throws Exception {
        CoachTesting.book(server, 10, 1, todayPlus(1, 10));
        signIn("13800000000");
        CoachMyCoachFragment fragment = showMyCoach();
        GridView times = (GridView) fragment.getView().findViewById(R.id.gv_my_coach_times);
        settle();
        // Cell 4 is the member's 10:00 booking; clicking it opens a dialog that names the slot
        // and, on the next line, the date.
        row(times, 4).performClick();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getMessageView().getText().toString().startsWith(ui(R.string.text_cancel_booked, "10:00-11:00") + "\n"
                + CommonUtils.formatFullDate(todayPlus(1, 0))));
        dialog.getConfirmButton().performClick();
        // Confirming deletes booking 10 on the server, and the cell loses its colour.
        TestBackend.await(() -> server.find("bookings", "id", 10) == null && color(row(times, 4)) == 0);
    }

    /** A gym without coaches: choosing one opens the list with none marked; days and slots have nothing to load or book. */
    @Test
    public void myCoachWithoutACoachOffersTheCoachListAndBooksNothing() throws Exception {
        // Removing index 0 until the array is empty clears every coach, so this gym has none.
        JSONArray coaches = server.table("coaches");
        while (coaches.length() > 0) {
            coaches.remove(0);
        }
        signIn("13800000002");
        CoachMyCoachFragment fragment = show(new CoachMyCoachFragment());
        View root = fragment.getView();
        // With no coach, loading ends with the top progress bar hidden.
        TestBackend.await(() -> root.findViewById(R.id.my_coach_top_progress).getVisibility() == View.GONE);
        root.findViewById(R.id.rl_select_other_coach_click_area).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(SelectOtherCoachActivity.class.getName(), intent.getComponent().getClassName());
        // No coach is current, so the intent carries no already_select_coach_id.
        assertFalse(intent.hasExtra("already_select_coach_id"));

        // Picking a day and moving to the next week only change the labels, and the progress bar
        // stays hidden because nothing is loaded.
        row((GridView) root.findViewById(R.id.gv_my_coach_calendar), 1).performClick();
        root.findViewById(R.id.rl_right_my_coach_date).performClick();
        long weekStart = CommonUtils.getWeekStartMillis();
        assertEquals(CommonUtils.formatMonthDay(weekStart + 7 * DAY) + "-" + CommonUtils.formatMonthDay(weekStart + 13 * DAY),
                text(root, R.id.tv_my_coach_dates));
        assertEquals(View.GONE, root.findViewById(R.id.my_coach_top_progress).getVisibility());
        settle();
        // A slot click with no coach starts no activity.
        row((GridView) root.findViewById(R.id.gv_my_coach_times), 4).performClick();
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
    }

    @Test
    public void lessonRecordsShowTheNewestLessonsWeeksItsDetailAndPhotos() throws Exception {
        signIn("13800000000");
        LessonRecordFragment fragment = show(new LessonRecordFragment());
        View root = fragment.getView();
        // The newest of the three seeded lessons is chosen first, so the count gives its place, 3.
        TestBackend.await(() -> text(root, R.id.tv_current_lesson_count).equals(ui(R.string.current_lesson_count, 3)));
        long start = 1719795600000L;
        long weekStart = CommonUtils.getWeekStartMillisOf(start);
        // The label spans 14 days, from the week before the chosen lesson's week to the last day
        // of that week.
        assertEquals(CommonUtils.formatMonthDay(weekStart - 7 * DAY) + "-" + CommonUtils.formatMonthDay(weekStart + 6 * DAY),
                text(root, R.id.tv_lesson_dates));
        assertTrue(text(root, R.id.tv_current_lesson_date).startsWith(CommonUtils.formatFullDate(start)));
        assertEquals(CommonUtils.formatHourMinute(start) + "-" + CommonUtils.formatHourMinute(start + 3600000L),
                text(root, R.id.tv_current_lesson_time));
        assertEquals("Spinning intervals.", text(root, R.id.tv_coach_message_content));
        assertEquals(ui(R.string.text_coach_message_title, "Li"), text(root, R.id.tv_my_lesson_coach_name));
        GridView calendar = (GridView) root.findViewById(R.id.gv_lessons_calendar);
        // The calendar's second row is the lesson's own week, so the cell is 7 plus the days since
        // its week start.
        View lessonDay = row(calendar, 7 + (int) ((start - weekStart) / DAY));
        // The mark stays gone on this lesson's day, while on lesson 2's day below it shows.
        assertEquals(View.GONE, lessonDay.findViewById(R.id.lesson_record_wed_one_mark).getVisibility());

        // A photo opens the viewer, which a tap closes.
        GridView photos = (GridView) root.findViewById(R.id.gv_lesson_images_area);
        // One photo gives the grid one cell and hides the no-images notice.
        assertEquals(1, photos.getAdapter().getCount());
        assertEquals(View.GONE, root.findViewById(R.id.tv_lesson_images_notice).getVisibility());
        row(photos, 0).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        LessonImageActivity viewer = Robolectric.buildActivity(LessonImageActivity.class, intent).setup().get();
        assertEquals(viewer.getString(R.string.text_lesson_image), text(viewer.getWindow().getDecorView(), R.id.tv_common_action_bar_title));
        // The image loads asynchronously, so the test waits for a bitmap before tapping.
        TestBackend.await(() -> ((ImageView) viewer.findViewById(R.id.iv_lesson_image)).getDrawable() instanceof BitmapDrawable);
        viewer.findViewById(R.id.iv_lesson_image).performClick();
        assertTrue(viewer.isFinishing());

        // The left arrow jumps to the weeks of lessons 1 and 2, both confirmed, lesson 2 chosen.
        root.findViewById(R.id.rl_left_lesson_date).performClick();
        settle();
        // This is lesson 2's start, and its window again runs from the week before its week to the
        // end of that week.
        long second = 1715158800000L;
        long secondWeek = CommonUtils.getWeekStartMillisOf(second);
        assertEquals(CommonUtils.formatMonthDay(secondWeek - 7 * DAY) + "-" + CommonUtils.formatMonthDay(secondWeek + 6 * DAY),
                text(root, R.id.tv_lesson_dates));
        assertEquals(ui(R.string.current_lesson_count, 2), text(root, R.id.tv_current_lesson_count));
        // Lesson 2 has no coach message and no photos, so both fall back to their placeholder
        // texts.
        assertEquals(fragment.getString(R.string.text_coach_message_none), text(root, R.id.tv_coach_message_content));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_lesson_images_notice).getVisibility());
        View secondDay = row(calendar, 7 + (int) ((second - secondWeek) / DAY));
        assertEquals(View.VISIBLE, secondDay.findViewById(R.id.lesson_record_wed_one_mark).getVisibility());
        root.findViewById(R.id.rl_right_lesson_date).performClick();
        settle();
        // The right arrow returns to the newest lesson.
        assertEquals(ui(R.string.current_lesson_count, 3), text(root, R.id.tv_current_lesson_count));
    }

    @Test
    public void coachTeamListsTheGymsCoachesByIdWithoutTrialButtons() throws Exception {
        signIn("13800000000");
        CoachTeamFragment fragment = show(new CoachTeamFragment());
        ListView list = (ListView) fragment.getView().findViewById(R.id.coach_team_list);
        // The team list shows the same four coaches as the selection screen, in the same order.
        TestBackend.await(() -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Chen", "Li", "Zhou", "Wu"), texts(list, R.id.coach_name_big));
        assertEquals("Swimming and rehabilitation.", text(row(list, 2), R.id.coach_desc));
        // INVISIBLE rather than GONE keeps the trial button's space in each row.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.btn_coach_free_try).getVisibility());
    }
}
