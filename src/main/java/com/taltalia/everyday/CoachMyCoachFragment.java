/*
 * Shows the user's coach and a two-week booking calendar: a seven-day grid for one week of the
 * fortnight and a grid of thirty half-hour slots from 8:00 for the selected day. On resume with no
 * coach set, loadBookings fetches the user's coach and bookings and falls back to loadCoach on
 * error; with a coach, loadMyBookings reloads that coach's fortnight. Both paths sort the
 * bookings, keep the user's own in myBookings, pick selectedDayIndex and call loadDayBookings,
 * which fills dayBookings and redraws both grids. The week arrows switch weeks through three
 * shared flags. Free slots open a booking screen and the user's own slots open a cancel dialog.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.BookingApi;
import com.taltalia.data.BookingCallback;
import com.taltalia.data.Booking;
import com.taltalia.data.CancelBookingCallback;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.Coach;
import com.taltalia.data.DayBookingCallback;
import com.taltalia.data.LoginManager;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.components.UpdateDialog;
import com.taltalia.everyday.components.WrappingGridView;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Day indexes count whole days from startTime, so 0 to 6 are the first week and 7 to 13 the
 * second. The fortnight ends at endTime.
 */
public class CoachMyCoachFragment extends Fragment {


    /**
     * Moves the calendar forward to the second week, but only while the first week is on screen.
     */
    private class NextWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // showingSecondWeeks is true while the first week is displayed, meaning the second
            // week can still be opened.
            if (CoachMyCoachFragment.this.showingSecondWeeks) {
                // 604800000 ms is 7 days, so the label runs from day 8 to the day containing
                // endTime, the last millisecond of day 14.
                startDateText = CommonUtils.formatMonthDay(startTime + 604800000L);
                endDateText = CommonUtils.formatMonthDay(endTime);
                showDateRange();
                // Index 7 is the first day of the second week, and loadDayBookings(7) loads that
                // day into the times grid.
                selectedDayIndex = 7;
                showingFirstWeeks = true;
                showingSecondWeeks = false;
                inSecondWeek = true;
                loadDayBookings(7);
                refreshDatesGrid();
            } else if (inSecondWeek) {
                CommonUtils.showToast(getActivity().getApplicationContext(), R.string.text_only_book_two_week);
            } else {
                CommonUtils.showToast(getActivity().getApplicationContext(), R.string.text_72_hour_book);
            }
        }
    }

    /**
     * Moves the calendar back to the first week, but only while the second week is displayed.
     */
    private class PrevWeekClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // showingFirstWeeks is true only while the second week is displayed.
            if (showingFirstWeeks) {
                startDateText = CommonUtils.formatMonthDay(startTime);
                // endTime minus 7 days is the last millisecond of day 7, so the label covers the
                // first week only.
                endDateText = CommonUtils.formatMonthDay(endTime - 604800000L);
                showDateRange();
                //一周之内不能显示天数大于7的
                selectedDayIndex = (int) ((CommonUtils.getTodayStartMillis() - startTime) / 86400000L);
                showingFirstWeeks = false;
                showingSecondWeeks = true;
                inSecondWeek = false;
                // The same today index is recomputed here rather than read from selectedDayIndex.
                loadDayBookings((int) ((CommonUtils.getTodayStartMillis() - startTime) / 86400000L));
                refreshDatesGrid();

            } else {
                CommonUtils.showToast(getActivity().getApplicationContext(), R.string.text_no_book_this_week);
            }
        }
    }


    private ViewGroup rootView; // the view of this fragment
    /**
     * Source of the saved coach, the cached coach list and the card purchases used for the
     * remaining counts.
     */
    private ActivityHelper coachHelper;
    private int userId;
    private CircularImageView coachHeadView;
    private TextView coachNameView;
    private TextView coachFlagView;
    private TextView coachTitleView;
    private RelativeLayout selectOtherCoachArea;
    private RelativeLayout leftDateArea;
    private TextView datesView;
    private RelativeLayout rightDateArea;
    private GridView calendarGrid;
    private TextView viewingDateView;
    private WrappingGridView timesGrid;
    private RelativeLayout progressView;

    /**
     * Start and end of the slot last acted on. The slot click handlers write them just before they
     * open the booking screen or the cancel dialog.
     */
    private long selectedStart;
    private long selectedEnd;


    private DatesAdapter datesAdapter;
    private TimesAdapter timesAdapter;

    /**
     * Displayed coach. It stays null until a load or the picker sets it, and every booking load
     * either skips or returns early while it is null.
     */
    private Coach coach;
    /**
     * Read again in showCoachInfo and compared by id with coach to decide whether the flag view
     * shows.
     */
    private Coach savedCoach;

    //[Time]
    private long startTime;
    /**
     * Last millisecond of the fortnight. It bounds the booking requests and findNextBookingTime.
     */
    private long endTime;
    private String startDateText;
    private String endDateText;

    //[Booking]
    private ArrayList<Booking> bookings = new ArrayList<>();
    /**
     * The subset of bookings whose uid matches the logged-in user. DatesAdapter uses it to mark
     * days.
     */
    private ArrayList<Booking> myBookings = new ArrayList<>();
    /**
     * Bookings of the selected day only. Each loadDayBookings call replaces it, and TimesAdapter
     * reads it to colour slots.
     */
    private ArrayList<Booking> dayBookings = new ArrayList<>();
    /**
     * Fifteen hourly labels. Label i is drawn on slot 2i as right text and on slot 2i+1 as left
     * text, so each hour spans two half-hour cells.
     */
    private String[] timeLabels = {
            "8:00", "9:00", "10:00",
            "11:00", "12:00", "13:00",
            "14:00", "15:00", "16:00",
            "17:00", "18:00", "19:00",
            "20:00", "21:00", "22:00"};
    // remaining lessons label
    private TextView remainLessonView;
    private TextView remainMoneyView;    //剩余钱数

    //用来标记是否是第二周
    private boolean inSecondWeek;
    /**
     * True while the second week is displayed, which allows going back. showingSecondWeeks is its
     * opposite in every assignment.
     */
    private boolean showingFirstWeeks;
    private boolean showingSecondWeeks;

    //用来判断获取第几天的课程
    private int selectedDayIndex = -1;

    /**
     * Runs after bindViews in onCreateView and before bindListeners, so startTime and userId are
     * set before any click or load reads them.
     */
    private void initData() {
        initHelpers();
        initDates();
    }

    /**
     * Fetches the coach's bookings for one day of the fortnight, then points the times grid at
     * that day and redraws both grids.
     */
    private void loadDayBookings(final int dayIndex) {
        // Without a coach there is no day to load, as in loadMyBookings.
        if (coach == null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // Cleared before the request, so any redraw before the reply shows the day as free.
        dayBookings = new ArrayList<>();
        // For example, dayIndex 9 requests the span from startTime plus 9 days to startTime plus
        // 10 days.
        final long dayStart = dayIndex * 86400000L + startTime;
        final long dayEnd = dayStart + 86400000L;

        Context context = getContext();
        if (context != null) {
            BookingApi.getInstance().loadCoachBookings(coach.getId(), dayStart, dayEnd, context, new BookingCallback() {
                @Override
                public void onSuccess(ArrayList<Booking> bookings) {
                    dayBookings = bookings;
                    sortBookings(dayBookings);
                    progressView.setVisibility(View.GONE);
                    datesAdapter.notifyDataSetChanged();
                    // setDayBase must run before the times grid redraws, because every slot's
                    // overlap test measures from 8:00 of this day.
                    timesAdapter.setDayBase(dayIndex);
                    // The header text needs a live activity and context, so it is skipped once the
                    // fragment is detached or the activity is finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    viewingDateView.setText(CommonUtils.formatFullDate(startTime + dayIndex * 86400000L) + "  " + CommonUtils.getPreviousWeekDayName(getContext(), startTime + dayIndex * 86400000L));
                    timesAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(ApiError e) {
                    progressView.setVisibility(View.GONE);
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    CommonUtils.showRequestError(getActivity(), e);
                }
            });
        }
    }

    /**
     * A count or amount of zero or less hides its view. The money is divided by 100 before
     * formatting, so 12345 is passed as 123.45.
     */
    private void showRemainCount(int count, int money) {
        if (count > 0) {
            remainLessonView.setText(String.format(getString(R.string.text_remain_lesson_count), Integer.toString(count)));
            remainLessonView.setVisibility(View.VISIBLE);

        } else {
            remainLessonView.setVisibility(View.GONE);
        }

        if (money > 0) {
            remainMoneyView.setText(String.format(getString(R.string.text_remain_money_count), money / 100.0));
            remainMoneyView.setVisibility(View.VISIBLE);

        } else {
            remainMoneyView.setVisibility(View.GONE);
        }
    }

    //对传过来的预约进行从早到晚排序
    private void sortBookings(ArrayList<Booking> bookings) {
        if (bookings.size() > 0) {
            Collections.sort(bookings, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    Booking bookingOne = (Booking) o1;
                    Booking bookingTwo = (Booking) o2;
                    return (int) ((bookingOne.getStartTime() / 1000) - (bookingTwo.getStartTime() / 1000));
                }
            });
        }
    }


    //计算课时卡剩余数量
    private int countAvailableLessons(ArrayList<CardPurchase> cards) {
        int count = 0;
        Long now = CommonUtils.getCurrentTimeMillis();
        for (CardPurchase card : cards) {
            if (card.isUsableAt(now)) {
                int type = card.getType();
                if (type == 0 || type == 5 || type == 1 || type == 3) {
                    count += card.getRemain();
                }
            }
        }
        return count;

    }

    //计算剩余金额
    private int countPaidLessons(ArrayList<CardPurchase> cards) {
        int count = 0;

        Long now = CommonUtils.getCurrentTimeMillis();
        for (CardPurchase card : cards) {
            if (card.isUsableAt(now)) {
                int type = card.getType();
                if (type == 2 || type == 4) {
                    count += card.getRemain();
                }
            }
        }

        return count;

    }

    /**
     * Picks a coach in fallback order: the saved coach, then the first cached coach, then the
     * first coach of an asynchronous fetch. refreshCoach runs only once a coach is found, so an
     * empty fetched list leaves the screen unchanged.
     */
    private void loadCoach() {
        coach = coachHelper.getSavedCoach(getActivity());
        if (coach == null) {
            ArrayList<Coach> coaches = coachHelper.getCoaches(getContext());
            if (coaches != null && coaches.size() > 0) {
                coach = coaches.get(0);
                refreshCoach();
            } else {
                coachHelper.loadCoaches(getActivity(), new ActivityHelper.CoachListCallback() {
                    @Override
                    public void onCoachesLoaded(ArrayList<Coach> coaches, ArrayList<Coach> starCoaches) {
                        if (coaches != null && coaches.size() > 0) {
                            coach = coaches.get(0);
                            refreshCoach();
                        }
                    }
                });
            }
        } else {
            refreshCoach();
        }
    }

    /**
     * Redraws the coach header, reloads the fortnight's bookings and recounts the remaining
     * lessons and money for the current coach.
     */
    private void refreshCoach() {
            showCoachInfo();
            loadMyBookings();
            refreshRemain();
    }

    /**
     * Runs before initData, and bindDateViews and bindTimesViews attach the grid adapters. This
     * order means later loads find the views and adapters in place.
     */
    private void bindViews() {
        bindCoachViews();
        bindDateViews();
        bindTimesViews();
        bindRemainViews();
    }

    private void bindListeners() {
        setSelectCoachListener();
        setLeftDateListener();
        setRightDateListener();
    }

    // set up helper instances
    private void initHelpers() {
        // Each call to getCardPurchases in refreshRemain fetches this instance again rather than
        // using this field.
        coachHelper = ActivityHelper.getInstance(getActivity(), null);
        userId = AccountManager.getInstance().getUserId(getActivity());
    }


    private void initDates() {
        // Starts on the first week with the forward arrow enabled, since showingSecondWeeks is
        // true and the other two flags stay false.
        startTime = CommonUtils.getWeekStartMillis();
        // 1209600000 ms is 14 days, so endTime is the last millisecond of the 14th day, the last day
        // of the second week. Formatting it gives the last date shown.
        endTime = CommonUtils.getWeekStartMillis() + 1209600000L - 1;
        startDateText = CommonUtils.formatMonthDay(startTime);
        // 518400000 ms is 6 days, so the first label ends on day 7, the last day of the first
        // week.
        endDateText = CommonUtils.formatMonthDay(startTime + 518400000L);
        showingSecondWeeks = true;
    }

    /**
     * Returns the earliest start in myBookings that falls strictly after the start of today, or
     * today's start when there is none or it lies past endTime. For example, with bookings at
     * today minus 1 hour and today plus 2 days, it returns today plus 2 days. Because minTime
     * starts at Long.MAX_VALUE, no match also ends in the endTime branch.
     */
    private Long findNextBookingTime() {
        Long nextBookingTime = CommonUtils.getTodayStartMillis();
        if (myBookings == null || myBookings.size() == 0) {
            return nextBookingTime;
        }
        Long minTime = Long.MAX_VALUE;
        for (Booking b : myBookings) {
            if (b.getStartTime() < minTime && b.getStartTime() > nextBookingTime) {
                minTime = b.getStartTime();
            }
        }
        if (minTime > this.endTime) {
            // current weeks there is no bookings
            return nextBookingTime;
        }
        return minTime;
    }

    /**
     * Asks the server by user id for the user's coach and that coach's fortnight of bookings. It
     * is used when no coach is known yet.
     */
    private void loadBookings() {
        progressView.setVisibility(View.VISIBLE);
        BookingApi.getInstance().loadMyCoachBookings(userId, startTime, endTime, getActivity(), new DayBookingCallback() {
            @Override
            public void onSuccess(ArrayList<Booking> bookings, Coach myCoach) {
                // The coach returned with the bookings replaces whatever coach was set.
                coach = myCoach;
                CoachMyCoachFragment.this.bookings = bookings;
                showCoachInfo();
                sortBookings(CoachMyCoachFragment.this.bookings);
                filterMyBookings();
                Long firstBookingTime = findNextBookingTime();
                // The chosen day comes from the next booking. For example, a booking 9 days after
                // startTime gives index 9, and inSecondWeek becomes true.
                selectedDayIndex = (int) ((firstBookingTime - startTime) / 86400000L);
                inSecondWeek = firstBookingTime >= startTime + 604800000L;
                // Switches the labels and flags to the second week before the grids redraw, so the
                // highlighted cell lands on the right week.
                if (inSecondWeek) {
                    startDateText = CommonUtils.formatMonthDay(startTime + 604800000L);
                    endDateText = CommonUtils.formatMonthDay(endTime);
                    showingFirstWeeks = true;
                    showingSecondWeeks = false;
                }
                showDateRange();
                refreshDatesGrid();
                loadDayBookings(selectedDayIndex);
                progressView.setVisibility(View.GONE);
                refreshRemain();
            }

            @Override
            public void onError(ApiError e) {
                progressView.setVisibility(View.GONE);
                // These two error codes are not shown to the user. Every error, shown or not,
                // falls back to loadCoach.
                if (e.getCode()!= ApiError.ErrorCode.DAY_DATA_NOT_BOOK && e.getCode()!= ApiError.ErrorCode.DAY_DATA_MY_COACH_NOT_EXIST){
                    CommonUtils.showRequestError(getActivity(), e);
                }
                loadCoach();
            }
        });
    }

    /**
     * Reads the cached card purchases. A null list shows both counts as zero, which hides both
     * views.
     */
    private void refreshRemain() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            //获取课程卡
            ArrayList<CardPurchase> cardPurchases = ActivityHelper.getInstance(getActivity(), null).getCardPurchases(getActivity());
            int count = 0;
            int money = 0;
            if (cardPurchases != null ) {
                count = countAvailableLessons(cardPurchases);  //课程剩余课时
                money = countPaidLessons(cardPurchases);       //剩余课程钱数
            }
            showRemainCount(count, money);

        }
    }

    private void bindCoachViews() {
        coachHeadView = (CircularImageView) rootView.findViewById(R.id.fragment_my_coach_head);
        coachNameView = (TextView) rootView.findViewById(R.id.fragment_my_coach_name);
        coachFlagView = (TextView) rootView.findViewById(R.id.fragment_my_coach_flag);
        coachTitleView = (TextView) rootView.findViewById(R.id.fragment_my_coach_title);
        selectOtherCoachArea = (RelativeLayout) rootView.findViewById(R.id.rl_select_other_coach_click_area);
    }

    private void bindDateViews() {
        leftDateArea = (RelativeLayout) rootView.findViewById(R.id.rl_left_my_coach_date);
        datesView = (TextView) rootView.findViewById(R.id.tv_my_coach_dates);
        rightDateArea = (RelativeLayout) rootView.findViewById(R.id.rl_right_my_coach_date);
        calendarGrid = (GridView) rootView.findViewById(R.id.gv_my_coach_calendar);
        refreshDatesGrid();
    }

    private void bindTimesViews() {
        //预约的日期说明
        viewingDateView = (TextView) rootView.findViewById(R.id.my_coach_viewing_date_txt);
        timesGrid = (WrappingGridView) rootView.findViewById(R.id.gv_my_coach_times);
        refreshTimesGrid();
    }

    private void bindRemainViews() {
        remainLessonView = (TextView) rootView.findViewById(R.id.my_coach_course_remain_text);
        remainMoneyView = (TextView) rootView.findViewById(R.id.my_coach_course_remain_money_text);
    }

    private void setSelectCoachListener() {
        selectOtherCoachArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectOtherCoachActivity.class);
                // Without a coach the list opens with none marked.
                if (coach != null) {
                    intent.putExtra("already_select_coach_id", coach.getId());
                }
                // Request code 103 is matched in onActivityResult to read the chosen coach.
                startActivityForResult(intent, 103);
            }
        });
    }


    private void setLeftDateListener() {
        leftDateArea.setOnClickListener(new PrevWeekClickListener());
    }

    private void setRightDateListener() {
        rightDateArea.setOnClickListener(new NextWeekClickListener());
    }


    /**
     * The flag is hidden first and shown again only when the displayed coach has the same id as
     * the saved coach.
     */
    private void showCoachInfo() {
        coachFlagView.setVisibility(View.GONE);
        if (coach != null) {
            savedCoach = coachHelper.getSavedCoach(getActivity());
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // A placeholder is set before BitmapCache loads the coach's head image into the
                // same view.
                coachHeadView.setImageResource(R.mipmap.mei_splash);
                BitmapCache.getInstance().displayImageDefault(coach.getHeadPath(), coach.getHeadUri(), getActivity(), coachHeadView);
                coachNameView.setText(coach.getName());
                if (savedCoach != null && savedCoach.getId() == coach.getId()) {
                    coachFlagView.setVisibility(View.VISIBLE);
                }
                coachTitleView.setText(coach.getTitle());
            }
        }
    }

    private void showDateRange() {
        datesView.setText(startDateText + "-" + endDateText);
    }

    // Java's inner class, GV adapter for dates
    private class DatesAdapter extends BaseAdapter {

        @Override
        public int getCount() { // one week
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = View.inflate(getActivity(), R.layout.item_my_coach_date_gv, null);
            TextView date = (TextView) v.findViewById(R.id.tv_my_coach_date);
            final ImageView bookView = (ImageView) v.findViewById(R.id.my_coach_record_wed_one_circle);
            date.setText(CommonUtils.formatDay(startTime + position * 86400000L));
            int dateIndex = position;

            // In the second week the cells show days 7 to 13 counted from startTime.
            if (CoachMyCoachFragment.this.inSecondWeek) {
                dateIndex += 7;
            }
            date.setText(CommonUtils.formatDay(startTime + dateIndex * 86400000L));
            //拿到当前一天的预约去，和天数比较，如果天数一样，就把标志位变蓝
            for (int i = 0; i < myBookings.size(); i++) {
                Booking booking = myBookings.get(i);
                Long day = (booking.getStartTime() - startTime) / 86400000L;
                if (day == dateIndex) {
                    bookView.setBackgroundResource(R.drawable.blue_circle_1px);
                }
            }

            // The cell's absolute day index is captured for the click handler. dateIndex plus
            // position in the handler gives the same value.
            final int cellDayIndex = dateIndex;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dateIndex = 0;
                    if (CoachMyCoachFragment.this.inSecondWeek) {
                        dateIndex = 7;
                    }
                    selectedDayIndex = dateIndex + position;
                    loadDayBookings(cellDayIndex);
                }
            });
            //取余，得到在一周中的第几天
            if (selectedDayIndex % 7 == position) {
                bookView.setBackgroundResource(R.drawable.free_try_button_background_selector);
                date.setTextColor(CommonUtils.getColor(R.color.white, getContext()));
            }
            return v;
        }
    }

    // Java's inner class, GV adapter for times
    private class TimesAdapter extends BaseAdapter {
        private long slotBaseTime;

        // 8:00 of the given day
        private void setDayBase(int i) {
            // 28800000 ms is 8 hours, so slot p starts at 8:00 plus p times 30 minutes on day i.
            // For example, slot 3 starts at 9:30.
            slotBaseTime = startTime + i * 86400000L + 28800000L;
        }

        @Override
        public int getCount() { // half-hour slots from 8:00
            return 30;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = View.inflate(getActivity(), R.layout.item_my_coach_times_gv, null);
            RelativeLayout orderTimeArea = (RelativeLayout) v.findViewById(R.id.rl_my_coach_order_time_list);
            TextView timeLeft = (TextView) v.findViewById(R.id.tv_left_my_coach_time);
            TextView timeRight = (TextView) v.findViewById(R.id.tv_right_my_coach_time);

            View borderRight = v.findViewById(R.id.right_line);
            int slotIndex = position;
            // Odd slots get a coloured right border, which closes off each hour pair.
            if (slotIndex % 2 != 0) {
                int borderColor = CommonUtils.getColor(R.color.gym_schedule_grid_border, getActivity());
                borderRight.setBackgroundColor(borderColor);
            }
            WindowManager windowManager = getActivity().getWindowManager();
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            int width = size.x;
            // Each label is shifted by half of one sixth of the screen width, left text to the
            // left and right text to the right.
            int timeOffsetX = width / 6 / 2;
            timeLeft.setX(-timeOffsetX);
            timeRight.setX(timeOffsetX);
            // Position 4 gets 10:00 as right text (i = 2) and position 5 gets 10:00 as left text,
            // so each label is shared by the two half-hour cells of its hour.
            for (int i = 0; i < timeLabels.length; i++) {
                if (i * 2 == position) {
                    timeRight.setText(timeLabels[i]);
                }
                if (i * 2 + 1 == position) {
                    timeLeft.setText(timeLabels[i]);
                }
            }

            boolean booked = false;
            boolean myBooking = false;
            Booking booking = null;
            int bookingId = 0;
            for (int i = 0; i < dayBookings.size(); i++) {
                booking = dayBookings.get(i);

                // A slot is taken when its index lies within the booking's half-hour span [start,
                // end), or when the booking starts or ends strictly inside it. For example, a 9:15
                // to 10:00 booking gives start 2.5 and end 4: slot 2 matches through the start
                // clause, slot 3 through the span, and slot 4 stays free because end minus 4 is 0.
                if ((position >= (booking.getStartTime() - slotBaseTime) / 1800000d && position < (booking.getEndTime() - slotBaseTime) / 1800000d)
                        || ((booking.getStartTime() - slotBaseTime) / 1800000d - position > 0 && (booking.getStartTime() - slotBaseTime) / 1800000d - position < 1)
                        || ((booking.getEndTime() - slotBaseTime) / 1800000d - position > 0 && (booking.getEndTime() - slotBaseTime) / 1800000d - position < 1)) {
                    int color = CommonUtils.getColor(R.color.text_box_content_gray, getActivity());

                    orderTimeArea.setBackgroundColor(color);
                    booked = true;

                    // A booking owned by the logged-in user gets the main colour and keeps its id
                    // for cancelling. The loop stops at the first match, so later overlapping
                    // bookings are ignored.
                    if (booking.getUid() == LoginManager.getInstance().getUser(getContext()).getId()) {
                        myBooking = true;
                        color = CommonUtils.getColor(R.color.main_color, getActivity());
                        orderTimeArea.setBackgroundColor(color);
                        bookingId = booking.getId();
                    }
                    break;
                }
            }
            if (myBooking) {

                // booking is the matched one, because the loop breaks on the first match.
                final Booking bookingToCancel = booking;
                final int idToCancel = bookingId;
                v.setOnClickListener(new View.OnClickListener() {
                    // Each listener keeps its own last click time. A click within 1000 ms of the
                    // last accepted one is only logged.
                    private Long lastClickTime = 0L;

                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            Log.d("FragmentCoachMyCoach:", "Double Clicked");
                        } else {
                            lastClickTime = SystemClock.elapsedRealtime();
                            selectedStart = bookingToCancel.getStartTime();
                            selectedEnd = bookingToCancel.getEndTime();
                            // The message has a bold first line with the time range and a second
                            // line at 0.8 size with the full date and weekday.
                            String cancelReserve = String.format(getString(R.string.text_cancel_booked), CommonUtils
                                    .formatHourMinute(selectedStart) + "-" + CommonUtils.formatHourMinute(selectedEnd));
                            String bookDate = "\n" + CommonUtils.formatFullDate(selectedStart) + " " + CommonUtils
                                    .getPreviousWeekDayName(getContext(), selectedStart);
                            String dialogText = cancelReserve + bookDate;
                            SpannableString textContent = new SpannableString(dialogText);
                            textContent.setSpan(new StyleSpan(Typeface.BOLD), 0, cancelReserve.length(), Spannable
                                    .SPAN_EXCLUSIVE_EXCLUSIVE);
                            textContent.setSpan(new RelativeSizeSpan(0.8F), cancelReserve.length(), textContent
                                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            final UpdateDialog d = new UpdateDialog(getActivity(), android.R.style
                                    .Theme_Holo_Light_Dialog_NoActionBar);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                d.create();
                            }
                            d.show();
                            d.setMessageText(textContent);
                            d.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);
                            d.getMessageView().setTextSize(17);
                            d.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    progressView.setVisibility(View.VISIBLE);
                                    // The dialog is dismissed before the request and reused on
                                    // failure: the confirm button is hidden, cancel is relabelled,
                                    // the message is chosen by error code, and the dialog is shown
                                    // again.
                                    d.dismiss();
                                    BookingApi.getInstance().cancelBooking(idToCancel, getContext(), new CancelBookingCallback() {
                                        @Override
                                        public void onFailure(ApiError e) {
                                            d.getConfirmButton().setVisibility(View.GONE);
                                            d.getCancelButton().setText(R.string.text_dialog_confirm);
                                            progressView.setVisibility(View.GONE);
                                            switch (e.getCode()) {
                                                case DAY_DATA_ID_NOT_EXIST:
                                                    d.setMessage(R.string.text_book_not_exist);
                                                    break;

                                                case DAY_DATA_ALREADY_ADD_LESSON:
                                                    d.setMessage(R.string.reserve_cancel_fail_with_lesson_record);
                                                    break;
                                                case DAY_DATA_MODIFY_LESSON_FORBIDDEN:
                                                    d.setMessage(R.string.reserve_cancel_fail_two_hour);
                                                    break;
                                                default:
                                                    d.setMessage(R.string.reserve_cancel_fail_notify);
                                            }
                                            d.show();
                                        }

                                        @Override
                                        public void onSuccess(String s) {
                                            // After a cancel, the whole fortnight is reloaded,
                                            // which also refreshes the selected day and the
                                            // remaining counts.
                                            loadMyBookings();
                                            refreshRemain();
                                        }
                                    });
                                }

                            });
                            d.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                        }
                    }
                });

            }

            // Only free slots open the booking screen. A slot booked by another user gets no click
            // listener.
            if (!booked) {
                v.setOnClickListener(new View.OnClickListener() {
                    private Long lastClickTime = 0L;

                    @Override
                    public void onClick(View view) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            Log.d("FragmentCoachMyCoach:", "Double Clicked");
                        } else if (coach != null) {
                            // Without a coach there is no one to book.
                            lastClickTime = SystemClock.elapsedRealtime();
                            // The booking screen receives a one-hour span covering two slots from
                            // the clicked one. For example, position 3 sends 9:30 to 10:30.
                            selectedStart = slotBaseTime + 1800000L * position;
                            selectedEnd = slotBaseTime + 1800000L * (position + 2);
                            Intent intent = new Intent(getContext(), ConfirmBookActivity.class);
                            intent.putExtra("order_my_coach_start_time", selectedStart);
                            intent.putExtra("order_my_coach_end_time", selectedEnd);
                            intent.putExtra("book_coach_id", coach.getId());
                            startActivity(intent);
                        }
                    }
                });
            }

            return v;
        }
    }

    /**
     * My bookings are all bookings that matches me as user;
     */
    private void filterMyBookings() {
        myBookings = new ArrayList<>();
        for (int i = 0; i < bookings.size(); i++) {
            if (bookings.get(i).getUid() == LoginManager.getInstance().getUser(getActivity()).getId()) {
                myBookings.add(bookings.get(i));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 103) {
                coach = (Coach) data.getSerializableExtra("result_select_coach");
                showCoachInfo();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coach_my_coach, container, false);
        progressView = (RelativeLayout) rootView.findViewById(R.id.my_coach_top_progress);
        bindViews();
        initData();
        bindListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (coach == null || coach.getId() == 0) {
            loadBookings();
        } else {
            loadMyBookings();
            refreshRemain();
        }
    }


    /**
     * Load the coach's bookings of both weeks
     */
    private void loadMyBookings() {
        if (coach != null) {
            progressView.setVisibility(View.VISIBLE);
            BookingApi.getInstance().loadCoachBookings(coach.getId(), startTime, endTime, getContext(), new BookingCallback() {
                @Override
                public void onSuccess(ArrayList<Booking> bookings) {
                    CoachMyCoachFragment.this.bookings = bookings;
                    sortBookings(CoachMyCoachFragment.this.bookings);
                    filterMyBookings();
                    // An earlier selection is kept across reloads, so after a cancel the same day
                    // is shown again.
                    if (selectedDayIndex == -1) {
                        selectedDayIndex = (int) ((CommonUtils.getTodayStartMillis() - startTime) / 86400000L);
                    }
                    refreshDatesGrid();
                    loadDayBookings(selectedDayIndex);
                    progressView.setVisibility(View.GONE);
                }

                @Override
                public void onError(ApiError e) {
                    progressView.setVisibility(View.GONE);
                    CommonUtils.showRequestError(getActivity(), e);
                }
            });
        }
    }

    /**
     * Creates and attaches the adapter on the first call. Later calls only ask the grid to redraw
     * from the current fields.
     */
    private void refreshDatesGrid() {
        if (datesAdapter == null) {
            datesAdapter = new DatesAdapter();
            calendarGrid.setAdapter(datesAdapter);
        } else {
            datesAdapter.notifyDataSetChanged();
        }
    }

    private void refreshTimesGrid() {
        if (timesAdapter == null) {
            timesAdapter = new TimesAdapter();
            timesGrid.setAdapter(timesAdapter);
        } else {
            timesAdapter.notifyDataSetChanged();
        }
    }


}
