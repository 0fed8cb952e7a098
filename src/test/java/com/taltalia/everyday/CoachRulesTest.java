/*
 * Checks the refusals of the booking and trial screens, and two edge cases of the two-week views,
 * each against rows seeded into the backend before sign-in. Booking and trial screens are built
 * from intents that carry the slot or the trial, and they are confirmed through the confirm
 * helper. Each is judged by the notification text it ends on, compared with a string resource
 * through ui(). The last two tests place a booking or a lesson on the fourteenth day of a two-week
 * window and check that the views still find it under that window's label.
 */
package com.taltalia.everyday;

import static com.taltalia.everyday.CoachTesting.DAY;
import static com.taltalia.everyday.CoachTesting.HOUR;
import static com.taltalia.everyday.CoachTesting.row;
import static com.taltalia.everyday.CoachTesting.settle;
import static com.taltalia.everyday.CoachTesting.show;
import static com.taltalia.everyday.CoachTesting.signIn;
import static com.taltalia.everyday.CoachTesting.text;
import static com.taltalia.everyday.CoachTesting.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.taltalia.TestBackend;
import com.taltalia.data.TrialInfo;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.standin.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class CoachRulesTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    /** Confirms on a screen and returns the text it shows once confirm is gone. */
    private static String confirm(android.app.Activity screen) throws InterruptedException {
        screen.findViewById(R.id.btn_confirm).performClick();
        // Both the button and the progress bar must be gone, so the notification is read only
        // after the request has finished and the screen shows its outcome.
        TestBackend.await(() -> screen.findViewById(R.id.btn_confirm).getVisibility() == View.GONE
                && screen.findViewById(R.id.confirm_progress_par).getVisibility() == View.GONE);
        return text(screen.getWindow().getDecorView(), R.id.confirm_notification);
    }

    @Test
    public void aSecondTrialWithin180DaysIsRefusedWithTheTextOfTheFirst() throws Exception {
        // Server timestamps are in seconds: this trial row, for uid 3 and cid 1, is dated 30 days
        // back.
        server.table("trials").put(new JSONObject().put("id", 1).put("uid", 3).put("gid", 1).put("cid", 1)
                .put("timestamp", System.currentTimeMillis() / 1000 - 30 * 24 * 3600).put("try_timestamp", 0));
        signIn("13800000003");
        // The Function takes an Object array so the coach id and the trial travel together. A
        // Function cannot throw a checked exception, so an interrupted wait becomes an
        // AssertionError.
        Function<Object[], String> reserve = args -> {
            Intent intent = new Intent().putExtra("confirm_target", 2).putExtra("confirm_coach_id", (Integer) args[0])
                    .putExtra("confirm_try", (TrialInfo) args[1]);
            try {
                return confirm(Robolectric.buildActivity(ConfirmReserveActivity.class, intent).setup().get());
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        long now = System.currentTimeMillis();
        // The two trials differ only in their last time. One a day ahead gets
        // text_already_try_book, one a day past gets text_try_already_experience, and coach 99
        // with no trial gets text_try_cid_not_exist.
        assertEquals(ui(R.string.text_already_try_book),
                reserve.apply(new Object[]{2, new TrialInfo(1, 3, 1, 1, now - 30 * DAY, now + DAY)}));
        assertEquals(ui(R.string.text_try_already_experience), reserve.apply(new Object[]{2, new TrialInfo(1, 3, 1, 1, now - 30 * DAY, now - DAY)}));
        assertEquals(ui(R.string.text_try_cid_not_exist), reserve.apply(new Object[]{99, null}));
    }

    @Test
    public void aSlotIsRefusedWithTheTextOfTheRuleItBreaks() throws Exception {
        // Booking 10 belongs to user 2 and holds the slot three days from today at 10:00, which
        // the third case below tries to book.
        CoachTesting.book(server, 10, 2, CommonUtils.getTodayStartMillis() + 3 * DAY + 10 * HOUR);
        signIn("13800000000");
        // Each attempt books one hour with coach 1. The screen loads before it can be confirmed,
        // so its progress bar must be gone before confirm is pressed.
        Function<Long, String> bookAt = start -> {
            Intent intent = new Intent().putExtra("order_my_coach_start_time", start)
                    .putExtra("order_my_coach_end_time", start + HOUR).putExtra("book_coach_id", 1);
            ConfirmBookActivity screen = Robolectric.buildActivity(ConfirmBookActivity.class, intent).setup().get();
            try {
                TestBackend.await(() -> screen.findViewById(R.id.confirm_progress_par).getVisibility() == View.GONE);
                return confirm(screen);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        long now = System.currentTimeMillis();
        // An hour ahead, ten minutes back, the held slot and twenty days ahead each break a
        // different rule, and each gets its own text.
        assertEquals(ui(R.string.text_two_hour_not_book), bookAt.apply(now + HOUR));
        assertEquals(ui(R.string.text_book_time_of_before), bookAt.apply(now - 600000L));
        assertEquals(ui(R.string.text_book_time_already_holding), bookAt.apply(CommonUtils.getTodayStartMillis() + 3 * DAY + 10 * HOUR));
        assertEquals(ui(R.string.text_72_hour_book), bookAt.apply(now + 20 * DAY));
    }

    @Test
    public void aBookingWithALessonRecordIsNotCancelled() throws Exception {
        // Tomorrow at 10:00 is grid cell 4, since the cells are half-hour steps from 08:00.
        long start = CommonUtils.getTodayStartMillis() + DAY + 10 * HOUR;
        CoachTesting.book(server, 10, 1, start);
        // A lesson for the same uid, cid and start time, in seconds, is what makes the
        // cancellation fail.
        server.table("lessons").put(new JSONObject().put("id", 9).put("uid", 1).put("gid", 1).put("cid", 1)
                .put("start_time", start / 1000).put("end_time", start / 1000 + 3600).put("photos", new org.json.JSONArray()));
        signIn("13800000000");
        CoachMyCoachFragment fragment = show(new CoachMyCoachFragment());
        GridView times = (GridView) fragment.getView().findViewById(R.id.gv_my_coach_times);
        TestBackend.await(() -> !text(fragment.getView(), R.id.my_coach_viewing_date_txt).isEmpty());
        settle();
        row(times, 4).performClick();
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.getConfirmButton().performClick();
        // The confirm button hides once the server has answered, and the dialog then carries the
        // failure text while booking 10 stays on the server.
        TestBackend.await(() -> dialog.getConfirmButton().getVisibility() == View.GONE);
        assertEquals(ui(R.string.reserve_cancel_fail_with_lesson_record), dialog.getMessageView().getText().toString());
        assertTrue(server.find("bookings", "id", 10) != null);
    }

    /** The mended slips: a booking late on the 14th day is found, with week two's label. */
    @Test
    public void theTwoWeeksEndAfterTheFourteenthDay() throws Exception {
        long weekStart = CommonUtils.getWeekStartMillis();
        // Day 13 after the week start is the fourteenth day; at 20:00 its slot is grid cell 24,
        // which is 08:00 plus 24 half hours.
        CoachTesting.book(server, 10, 1, weekStart + 13 * DAY + 20 * HOUR);
        signIn("13800000000");
        CoachMyCoachFragment fragment = show(new CoachMyCoachFragment());
        View root = fragment.getView();
        // The fragment opens on the day of the next booking, so a viewing date on day 13 shows
        // that the booking was found.
        TestBackend.await(() -> text(root, R.id.my_coach_viewing_date_txt).startsWith(CommonUtils.formatFullDate(weekStart + 13 * DAY)));
        // The label covers week two, days 7 to 13 after the week start.
        assertEquals(CommonUtils.formatMonthDay(weekStart + 7 * DAY) + "-" + CommonUtils.formatMonthDay(weekStart + 13 * DAY),
                text(root, R.id.tv_my_coach_dates));
        GridView times = (GridView) root.findViewById(R.id.gv_my_coach_times);
        int mine = CommonUtils.getColor(R.color.main_color, fragment.getContext());
        assertEquals(mine, ((ColorDrawable) row(times, 24).findViewById(R.id.rl_my_coach_order_time_list).getBackground()).getColor());
    }

    /** The mended slips: the calendar's label ends on its 14th day, whose lessons it shows. */
    @Test
    public void theLessonCalendarEndsOnItsFourteenthDay() throws Exception {
        signIn("13800000003");
        // User 3 has no lessons, so the calendar shows the current two weeks, labelled from this
        // week's start to day 13.
        LessonRecordFragment empty = show(new LessonRecordFragment());
        long weekStart = CommonUtils.getWeekStartMillis();
        assertEquals(CommonUtils.formatMonthDay(weekStart) + "-" + CommonUtils.formatMonthDay(weekStart + 13 * DAY),
                text(empty.getView(), R.id.tv_lesson_dates));

        // This is the start of the newest seeded lesson, the one CoachScreensTest reads first. The
        // added lesson falls at 10:00, thirteen days after that lesson's week start.
        long third = 1719795600000L;
        long last = CommonUtils.getWeekStartMillisOf(third) + 13 * DAY + 10 * HOUR;
        server.table("lessons").put(new JSONObject().put("id", 9).put("uid", 1).put("gid", 1).put("cid", 1)
                .put("start_time", last / 1000).put("end_time", last / 1000 + 3600).put("confirm_time", 0)
                .put("photos", new org.json.JSONArray()));
        signIn("13800000000");
        LessonRecordFragment fragment = show(new LessonRecordFragment());
        View root = fragment.getView();
        // The count gives the chosen lesson's place among the member's lessons, so 4 means the
        // added lesson is chosen.
        TestBackend.await(() -> text(root, R.id.tv_current_lesson_count).equals(ui(R.string.current_lesson_count, 4)));
        // The left arrow lands on lesson 2, not 3, so lessons 3 and 4 share one window. The right
        // arrow comes back to lesson 4 and its time.
        root.findViewById(R.id.rl_left_lesson_date).performClick();
        settle();
        assertEquals(ui(R.string.current_lesson_count, 2), text(root, R.id.tv_current_lesson_count));
        root.findViewById(R.id.rl_right_lesson_date).performClick();
        settle();
        assertEquals(ui(R.string.current_lesson_count, 4), text(root, R.id.tv_current_lesson_count));
        assertEquals(CommonUtils.formatHourMinute(last) + "-" + CommonUtils.formatHourMinute(last + HOUR),
                text(root, R.id.tv_current_lesson_time));
    }
}
