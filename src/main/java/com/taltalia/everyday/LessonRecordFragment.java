package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.BindingManager;
import com.taltalia.data.Coach;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonImage;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

/**
 * Lesson record fragment. It shows a two-week calendar of lessons,
 * the lesson photo grid, and the coach message for the selected lesson.
 */
public class LessonRecordFragment extends Fragment {
    /**
     * The calendar grid always has this many cells, one per day counted from windowStart.
     * CalendarAdapter.getCount returns it.
     */
    private static final int DAYS_IN_TWO_WEEKS = 14;
    private static final long MILLISECONDS_PER_DAY = 86400000L;
    private static final long MILLISECONDS_PER_WEEK = MILLISECONDS_PER_DAY * 7;
    private static final long MILLISECONDS_PER_SIX_DAYS = MILLISECONDS_PER_DAY * 6;
    private static final long MILLISECONDS_PER_THIRTEEN_DAYS = MILLISECONDS_PER_DAY * 13;
    private static final long MILLISECONDS_PER_TWO_WEEKS = MILLISECONDS_PER_DAY * DAYS_IN_TWO_WEEKS;
    /**
     * Used only for the placeholder time range in updateHeader, which runs from today's start plus
     * eight hours to plus nine hours.
     */
    private static final long MILLISECONDS_PER_EIGHT_HOURS = 28800000L;
    private static final long MILLISECONDS_PER_NINE_HOURS = 32400000L;
    /**
     * -1 here means no photo page was opened. onResume uses it to decide whether to request
     * lessons remotely.
     */
    private static final int NO_POSITION = -1;
    /**
     * -1 makes computeWeekRange anchor on the newest lesson, which is the last entry of lessons.
     */
    private static final int NO_LESSON_SELECTED = -1;

    private ViewGroup rootView;
    private ImageView backgroundImage;

    private RelativeLayout prevWeekButton;
    private RelativeLayout nextWeekButton;
    private TextView dateRangeText;
    private GridView calendarGrid;
    private CalendarAdapter calendarAdapter;
    /**
     * Epoch milliseconds of calendar cell 0. Cell n shows the day windowStart + n *
     * MILLISECONDS_PER_DAY.
     */
    private long windowStart;
    private long windowEnd;
    private String windowStartText;
    private String windowEndText;

    private TextView currentDateText;
    private TextView lessonCountText;
    private TextView lessonTimeText;
    private GridView imagesGrid;
    private LessonImageAdapter imageAdapter;
    private TextView imagesNoticeText;
    private LinearLayout coachMessageLayout;
    private CircularImageView coachHeadImage;
    private TextView coachNameText;
    private TextView coachMessageText;

    private ActivityHelper lessonRepository;
    private ArrayList<Lesson> lessons;
    private ArrayList<Lesson> visibleLessons;

    /**
     * Index in lessons of visibleLessons.get(0). Visible position p maps to lessons index
     * scanIndex + p; the calendar clicks and moveToPrevWeek depend on this.
     */
    private int scanIndex;
    /**
     * Index in lessons of the last lesson in the visible window. It stays -1 until
     * computeWeekRange picks one.
     */
    private int currentLessonIndex = -1;
    /**
     * Holds the selected lesson index while a photo page is open, so the next onResume skips the
     * remote request once.
     */
    private int returnPosition = -1;
    /**
     * Index in lessons of the highlighted lesson. CalendarAdapter compares its id with each
     * visible lesson's id.
     */
    private int selectedIndex;

    /**
     * Initializes the lesson record background view.
     */
    private void initBackground() {
        backgroundImage = (ImageView) rootView.findViewById(R.id.iv_lesson_detail_background);
        // The background shows until a lesson is selected.
        setBackgroundVisibility(View.VISIBLE);
    }

    /**
     * Toggles the visibility of the lesson record background image.
     *
     * @param visibility one of <code>View.VISIBLE</code>, <code>View.INVISIBLE</code> or <code>View.GONE</code>
     */
    private void setBackgroundVisibility(int visibility) {
        backgroundImage.setVisibility(visibility);
    }

    /**
     * Binds all views required by the lesson record page.
     */
    private void bindViews() {
        bindDateViews();
        bindLessonViews();
    }

    /**
     * Toggles the visibility of the coach message block.
     *
     * @param visibility one of <code>View.VISIBLE</code>, <code>View.INVISIBLE</code> or <code>View.GONE</code>
     */
    private void setCoachMessageVisibility(int visibility) {
        coachMessageLayout.setVisibility(visibility);
    }

    /**
     * Binds all page listeners.
     */
    private void bindListeners() {
        setPrevWeekListener();
        setNextWeekListener();
    }

    /**
     * Toggles the visibility of the empty lesson images notice.
     *
     * @param visibility one of <code>View.VISIBLE</code>, <code>View.INVISIBLE</code> or <code>View.GONE</code>
     */
    private void setImagesNoticeVisibility(int visibility) {
        imagesNoticeText.setVisibility(visibility);
    }

    /**
     * Initializes repository access and the first two-week calendar window.
     */
    private void initData() {
        lessonRepository = ActivityHelper.getInstance(getContext(), null);
        windowStart = CommonUtils.getWeekStartMillis();
        // The first window spans fourteen days from the week start given by CommonUtils.
        windowEnd = windowStart + MILLISECONDS_PER_THIRTEEN_DAYS;
        windowStartText = CommonUtils.formatMonthDay(windowStart);
        windowEndText = CommonUtils.formatMonthDay(windowEnd);
        // With an empty list, computeWeekRange returns early and visibleLessons stays null until
        // lessons load.
        lessons = new ArrayList();
    }

    /**
     * Selects a lesson in the calendar and refreshes the image grid plus coach message block.
     *
     * @param index lesson index in the full lesson list
     */
    private void selectLesson(int index) {
        // The position must be set before notifyDataSetChanged, so that getCount and getView read
        // the new lesson's photos.
        imageAdapter.setPosition(index);
        imageAdapter.notifyDataSetChanged();
        showCoachMessage(index);
    }

    /**
     * Reloads lessons from the repository and updates the calendar.
     */
    private void refreshLessons() {
        FragmentActivity activity = getActivity();
        // The loadLessons callback can arrive after the fragment has lost its activity or the
        // activity is finishing. Returning here keeps getLessons from receiving a null activity.
        if ((activity == null) || (activity.isFinishing())) {
            return;
        }
        lessons = lessonRepository.getLessons(activity);
        // Resetting to -1 makes computeWeekRange re-anchor on the newest lesson, so each reload
        // jumps to the latest window.
        currentLessonIndex = -1;
        // updateSelection runs before refreshCalendar so the adapter draws with the new window and
        // visibleLessons.
        updateSelection();
        refreshCalendar();
    }

    /**
     * Renders the selected lesson coach message and coach identity.
     *
     * @param index selected lesson index
     */
    private void showCoachMessage(int index) {
        // Precondition: index must be a valid index into lessons.
        Lesson lesson = this.lessons.get(index);
        String message = lesson.getSupplement();
        int coachId = this.lessons.get(index).getCid();
        if ((message == null) || (message.isEmpty())) {
            this.coachMessageText.setText(R.string.text_coach_message_none);
        } else {
            this.coachMessageText.setText(message);
        }
        Coach selectedCoach = null;
        // Linear scan. If ids repeat, the last matching coach wins. If none match, the head image
        // and name keep what they showed before.
        for (Coach coach : BindingManager.getInstance().getCoachList(getContext())) {
            if (coach.getId() == coachId) {
                selectedCoach = coach;
            }
        }
        if (selectedCoach != null) {
            BitmapCache.getInstance().displayImageDefault(selectedCoach.getHeadPath(), selectedCoach.getHeadUri(), getContext(), this.coachHeadImage);
            this.coachNameText.setText(String.format(getString(R.string.text_coach_message_title), selectedCoach.getName()));
        }
    }

    /**
     * Asks the repository for fresh lessons and reloads the page when they arrive.
     */
    private void loadLessons() {
        lessonRepository.requestLessons(getActivity(), new ActivityHelper.LessonsListener() {
            @Override
            public void onLessonsLoaded(ArrayList<Lesson> loadedLessons) {
                LessonRecordFragment.this.refreshLessons();
            }
        });
    }

    /**
     * Binds the week navigation and calendar widgets.
     */
    private void bindDateViews() {
        prevWeekButton = (RelativeLayout) rootView.findViewById(R.id.rl_left_lesson_date);
        dateRangeText = (TextView) rootView.findViewById(R.id.tv_lesson_dates);
        nextWeekButton = (RelativeLayout) rootView.findViewById(R.id.rl_right_lesson_date);
        calendarGrid = (GridView) rootView.findViewById(R.id.gv_lessons_calendar);
        refreshCalendar();
    }

    /**
     * Binds the selected-lesson detail widgets including the image grid and coach card.
     */
    private void bindLessonViews() {
        currentDateText = (TextView) rootView.findViewById(R.id.tv_current_lesson_date);
        lessonCountText = (TextView) rootView.findViewById(R.id.tv_current_lesson_count);
        lessonTimeText = (TextView) rootView.findViewById(R.id.tv_current_lesson_time);
        imagesGrid = (GridView) rootView.findViewById(R.id.gv_lesson_images_area);
        imagesNoticeText = (TextView) rootView.findViewById(R.id.tv_lesson_images_notice);
        coachMessageLayout = (LinearLayout) rootView.findViewById(R.id.ll_coach_message);
        coachHeadImage = (CircularImageView) rootView.findViewById(R.id.civ_my_lesson_coach_head);
        coachNameText = (TextView) rootView.findViewById(R.id.tv_my_lesson_coach_name);
        coachMessageText = (TextView) rootView.findViewById(R.id.tv_coach_message_content);
        // The coach block stays hidden until LessonImageAdapter.getCount sees a selected lesson.
        setCoachMessageVisibility(View.GONE);
        updateHeader();
    }

    /**
     * Refreshes the calendar label and grid for the currently visible two-week window.
     */
    private void refreshCalendar() {
        dateRangeText.setText(windowStartText + "-" + windowEndText);
        // The first call creates the adapter and draws through setAdapter; later calls only
        // notify. bindDateViews calls this before any data exists, so the first draw shows plain
        // days.
        if (calendarAdapter == null) {
            calendarAdapter = new CalendarAdapter();
            calendarGrid.setAdapter(calendarAdapter);
            return;
        }
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the header with today's date and the default lesson metadata.
     */
    private void updateHeader() {
        currentDateText.setText(CommonUtils.formatMonthDay(CommonUtils.getCurrentTimeMillis()) + "  " + CommonUtils.getPreviousWeekDayName(getContext(), CommonUtils.getCurrentTimeMillis()));
        lessonCountText.setText(String.format(getResources().getString(R.string.current_lesson_count), Integer.toString(0)));
        // Placeholder range shown until a lesson is highlighted.
        lessonTimeText.setText(CommonUtils.formatHourMinute(CommonUtils.getTodayStartMillis() + MILLISECONDS_PER_EIGHT_HOURS) + "-" + CommonUtils.formatHourMinute(CommonUtils.getTodayStartMillis() + MILLISECONDS_PER_NINE_HOURS));
    }

    /**
     * Registers the previous-week navigation behavior.
     */
    private void setPrevWeekListener() {
        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moveToPrevWeek()) {
                    refreshCalendar();
                }
            }
        });
    }

    /**
     * Registers the next-week navigation behavior.
     */
    private void setNextWeekListener() {
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moveToNextWeek()) {
                    refreshCalendar();
                }
            }
        });
    }

    /**
     * Keeps the current selection aligned with the most recently loaded lesson list.
     */
    private void updateSelection() {
        // computeWeekRange may move currentLessonIndex, so selectedIndex must copy it afterwards.
        computeWeekRange();
        selectedIndex = currentLessonIndex;
    }

    /**
     * Computes the visible window around the selected lesson.
     */
    private void computeWeekRange() {
        // With no lessons, the window, visibleLessons and scanIndex all keep their previous
        // values.
        if ((this.lessons == null) || (this.lessons.size() == 0)) {
            return;
        }
        this.visibleLessons = new ArrayList();
        if (this.currentLessonIndex == NO_LESSON_SELECTED) {
            this.currentLessonIndex = (this.lessons.size() - 1);
        }
        // The window runs from one week before the anchor lesson's week start to six days after
        // it. For week start W it spans W - 7d to W + 6d.
        this.windowStart = (CommonUtils.getWeekStartMillisOf(this.lessons.get(this.currentLessonIndex).getStartTime()) - MILLISECONDS_PER_WEEK);
        this.windowEnd = (CommonUtils.getWeekStartMillisOf(this.lessons.get(this.currentLessonIndex).getStartTime()) + MILLISECONDS_PER_SIX_DAYS);
        this.windowStartText = CommonUtils.formatMonthDay(this.windowStart);
        this.windowEndText = CommonUtils.formatMonthDay(this.windowEnd);
        // If the newest lesson starts by the end of windowEnd's day it is inside this window, so the
        // scan starts from the end of the list to include every later lesson.
        if (this.lessons.get(this.lessons.size() - 1).getStartTime() < this.windowEnd + MILLISECONDS_PER_DAY) {
            this.currentLessonIndex = (this.lessons.size() - 1);
        }
        this.scanIndex = this.currentLessonIndex;
        // Walks backward and prepends, keeping list order. It stops at the first lesson not after
        // windowStart, so it relies on lessons being in ascending start order. A lesson exactly at
        // windowStart is excluded.
        while ((this.scanIndex >= 0) && (this.lessons.get(this.scanIndex).getStartTime() > this.windowStart)) {
            this.visibleLessons.add(0, this.lessons.get(this.scanIndex));
            this.scanIndex -= 1;
        }
        // Undoes the last decrement so scanIndex points at visibleLessons.get(0). For example, if
        // indices 5..8 are collected, the loop ends at 4 and scanIndex becomes 5.
        this.scanIndex += 1;
    }

    /**
     * Moves the visible window to the previous week when available.
     *
     * @return <code>true</code> if the calendar changed
     */
    private boolean moveToPrevWeek() {
        // scanIndex 0 means the earliest lesson is already visible.
        if (this.scanIndex > 0) {
            // Anchors on the lesson just before the visible ones, and computeWeekRange rebuilds
            // the window around its week.
            this.currentLessonIndex = (this.scanIndex - 1);
            computeWeekRange();
            this.selectedIndex = this.currentLessonIndex;
            return true;
        }
        return false;
    }

    /**
     * Moves the visible window to the next week when available.
     *
     * @return <code>true</code> if the calendar changed
     */
    private boolean moveToNextWeek() {
        // The newest lesson is already the last visible one.
        if (this.currentLessonIndex >= this.lessons.size() - 1) {
            return false;
        }
        this.scanIndex = (this.currentLessonIndex + 1);
        this.visibleLessons = new ArrayList();
        // This window starts at the next lesson's own week start and spans thirteen days forward,
        // unlike the one computeWeekRange builds.
        this.windowStart = CommonUtils.getWeekStartMillisOf(this.lessons.get(this.scanIndex).getStartTime());
        this.windowEnd = (CommonUtils.getWeekStartMillisOf(this.lessons.get(this.scanIndex).getStartTime()) + MILLISECONDS_PER_THIRTEEN_DAYS);
        this.windowStartText = CommonUtils.formatMonthDay(this.windowStart);
        this.windowEndText = CommonUtils.formatMonthDay(this.windowEnd);
        this.dateRangeText.setText(this.windowStartText + "-" + this.windowEndText);
        this.currentLessonIndex = this.scanIndex;
        // Collects lessons until one starts after windowEnd's day. The loop leaves
        // currentLessonIndex one past the last lesson collected.
        while (this.currentLessonIndex < this.lessons.size()) {
            if (this.lessons.get(this.currentLessonIndex).getStartTime() >= this.windowEnd + MILLISECONDS_PER_DAY) {
                break;
            }
            this.visibleLessons.add(this.lessons.get(this.currentLessonIndex));
            this.currentLessonIndex += 1;
        }
        // Steps back onto the last visible lesson. For example, scanIndex 4 with lessons 4 to 6 in
        // the window stops the loop at 7, and this yields 6.
        this.currentLessonIndex -= 1;
        this.selectedIndex = this.currentLessonIndex;
        return true;
    }

    /**
     * Inflates the lesson record layout and initializes data plus page bindings.
     *
     * @param inflater inflater used to create the fragment view
     * @param parent container supplied by the hosting page
     * @param savedState previous saved state, unused here
     * @return the root view for the lesson record page
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coach_lesson_record, parent, false);
        // initData must run before bindViews, because bindDateViews draws the calendar from
        // windowStart. bindViews must run before bindListeners, which attaches to the buttons
        // bound there.
        initBackground();
        initData();
        bindViews();
        bindListeners();
        return rootView;
    }

    /**
     * Refreshes lessons whenever the fragment resumes; skips the remote request
     * when returning from the lesson image page.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Stored lessons are shown at once; loadLessons may refresh them again when its callback
        // fires.
        refreshLessons();
        // returnPosition differs from NO_POSITION only just after a photo was opened. One resume
        // then skips loadLessons and resets it.
        if (returnPosition == NO_POSITION) {
            loadLessons();
            return;
        }
        returnPosition = NO_POSITION;
    }

    private class CalendarAdapter extends BaseAdapter {
        private CalendarAdapter() {
        }

        /**
         * @return the number of calendar days shown by the adapter
         */
        @Override
        public int getCount() {
            return DAYS_IN_TWO_WEEKS;
        }

        /**
         * @param position calendar day index
         * @return <code>null</code> because the adapter reads directly from the fragment's fields
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * @param position calendar day index
         * @return always zero
         */
        @Override
        public long getItemId(int position) {
            return 0L;
        }

        /**
         * Builds the item view for one calendar day and highlights days with lessons.
         *
         * @param position grid position in the calendar
         * @param recycleView current recycled view, unused here
         * @param parent container requesting the view
         * @return the prepared calendar item view
         */
        @Override
        public View getView(int position, View recycleView, ViewGroup parent) {
            // Every cell is freshly inflated; recycleView is not reused.
            View item = View.inflate(getContext(), R.layout.item_lesson_date_gv, null);
            ImageView backgroundCircle = (ImageView) item.findViewById(R.id.lesson_record_wed_one_circle);
            TextView dayText = (TextView) item.findViewById(R.id.tv_lesson_date);
            ImageView verifiedMark = (ImageView) item.findViewById(R.id.lesson_record_wed_one_mark);
            dayText.setText(CommonUtils.formatDay(windowStart + MILLISECONDS_PER_DAY * position));
            if ((visibleLessons != null) && (lessons != null) && (visibleLessons.size() > 0) && (lessons.size() > 0)) {
                for (int index = 0; index < visibleLessons.size(); index += 1) {
                    Lesson lesson = visibleLessons.get(index);
                    // Integer division maps a lesson to its cell. A start 2.5 days after
                    // windowStart gives position 2.
                    if ((lesson.getStartTime() - windowStart) / MILLISECONDS_PER_DAY != position) {
                        continue;
                    }
                    dayText.setTextColor(CommonUtils.getColor(R.color.black, getContext()));
                    backgroundCircle.setBackgroundResource(R.drawable.blue_circle_1px);
                    if (lesson.isConfirmed()) {
                        verifiedMark.setVisibility(View.VISIBLE);
                    }
                    // Requires selectedIndex to be a valid lessons index. Drawing the highlighted
                    // cell also updates the photo grid, coach block and header.
                    if (lesson.getId() == lessons.get(selectedIndex).getId()) {
                        dayText.setTextColor(CommonUtils.getColor(R.color.white, getContext()));
                        backgroundCircle.setBackgroundResource(R.drawable.free_try_button_background_selector);
                        // The photo adapter is created on the first highlighted draw. Later draws
                        // reuse it through selectLesson.
                        if (imageAdapter == null) {
                            imageAdapter = new LessonImageAdapter();
                            imageAdapter.setPosition(selectedIndex);
                            imagesGrid.setAdapter(imageAdapter);
                            showCoachMessage(selectedIndex);
                        } else {
                            selectLesson(selectedIndex);
                        }
                        currentDateText.setText(CommonUtils.formatFullDate(lesson.getStartTime()) + "  " + CommonUtils.getPreviousWeekDayName(getContext(), lesson.getStartTime()));
                        // Shows the 1-based index in the full list, so index 4 displays 5.
                        lessonCountText.setText(String.format(getResources().getString(R.string.current_lesson_count), Integer.toString(selectedIndex + 1)));
                        lessonTimeText.setText(CommonUtils.formatHourMinute(lesson.getStartTime()) + "-" + CommonUtils.formatHourMinute(lesson.getEndTime()));
                    }
                    // If several lessons share a day, each one sets a listener and the last one
                    // set wins for that cell.
                    final int lessonPos = index;
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Maps the visible position to a lessons index. For example, scanIndex
                            // 5 and lessonPos 2 select index 7.
                            selectedIndex = (scanIndex + lessonPos);
                            calendarAdapter.notifyDataSetChanged();
                            selectLesson(scanIndex + lessonPos);
                        }
                    });
                }
            }
            return item;
        }
    }

    private class ImageHolder {
        ImageView image;

        ImageHolder(View root) {
            this.image = ((ImageView) root.findViewById(R.id.iv_image));
        }
    }

    private class LessonImageAdapter extends BaseAdapter {
        private int position;

        private LessonImageAdapter() {
        }

        /**
         * Stores the currently selected lesson index for the photo grid.
         *
         * @param position selected lesson index
         */
        void setPosition(int position) {
            this.position = position;
        }

        /**
         * @return the number of photos for the selected lesson, or zero for empty state
         */
        @Override
        public int getCount() {
            // Besides counting, this switches the page between its empty and detail states, since
            // the grid calls it on every notifyDataSetChanged.
            int count = 0;
            if (visibleLessons == null) {
                setBackgroundVisibility(View.VISIBLE);
                setCoachMessageVisibility(View.GONE);
                setImagesNoticeVisibility(View.GONE);
            } else {
                // A negative position means no lesson is selected.
                if (position < 0) {
                    setBackgroundVisibility(View.VISIBLE);
                    setCoachMessageVisibility(View.GONE);
                    setImagesNoticeVisibility(View.GONE);
                    return 0;
                }
                setBackgroundVisibility(View.GONE);
                setCoachMessageVisibility(View.VISIBLE);
                // The notice text is visible only when the lesson has no photo.
                if (lessons.get(position).getPhotos().size() == 0) {
                    setImagesNoticeVisibility(View.VISIBLE);
                } else {
                    setImagesNoticeVisibility(View.GONE);
                }
                count = lessons.get(position).getPhotos().size();
            }
            return count;
        }

        /**
         * @param index photo index
         * @return <code>null</code> because the adapter reads directly from the fragment's fields
         */
        @Override
        public Object getItem(int index) {
            return null;
        }

        /**
         * @param index photo index
         * @return always zero
         */
        @Override
        public long getItemId(int index) {
            return 0L;
        }

        /**
         * Builds a lesson photo item view and wires fullscreen navigation.
         *
         * @param index photo index within the selected lesson
         * @param recycleView current recycled view
         * @param parent container requesting the view
         * @return the prepared lesson image item view
         */
        @Override
        public View getView(int index, View recycleView, ViewGroup parent) {
            final LessonImageAdapter adapter = this;
            ImageHolder holder;
            // position is the lesson index; index is the photo index within that lesson.
            final LessonImage lessonImage = lessons.get(position).getPhotos().get(index);
            // Holder pattern, so findViewById runs once per inflated view.
            if (recycleView == null) {
                recycleView = View.inflate(getContext(), R.layout.item_lesson_image_gv, null);
                holder = new ImageHolder(recycleView);
                recycleView.setTag(holder);
            } else {
                holder = (ImageHolder) recycleView.getTag();
            }
            BitmapCache.getInstance().displayImageDefault(lessonImage.getImagePath(), lessonImage.getImageUri(), getContext(), holder.image);
            recycleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LessonImageActivity.class);
                    intent.putExtra("lesson_image_data", lessonImage);
                    startActivity(intent);
                    // Recorded so the onResume after returning skips loadLessons.
                    returnPosition = adapter.position;
                }
            });
            return recycleView;
        }
    }
}
