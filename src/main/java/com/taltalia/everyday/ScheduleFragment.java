/*
 * Shows the gym timetable one weekday at a time, from the schedules and rooms cached in
 * DayDataCenter. onCreateView builds seven radio buttons whose view ids are the weekday numbers,
 * so a checked id goes straight into selectedDay and is compared with each class's day.
 * showSchedules rebuilds daySchedules and locations for that day and notifies the adapter, which
 * reads both lists by field. It runs on every resume, on every day change, and after
 * GymRepository.fetchGymData succeeds.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.GymRepository;
import com.taltalia.data.Schedule;
import com.taltalia.data.ScheduleLocation;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The gym page's timetable: one button per weekday, and the chosen day's classes with their time,
 * coach, level and room. A class's day is its Calendar.DAY_OF_WEEK (1 is Sunday), its times
 * offsets from the start of that day.
 */
public class ScheduleFragment extends Fragment {

    private LayoutInflater inflater;
    private ListView scheduleList;
    private ScheduleAdapter adapter;
    /**
     * Only the selected day's classes, sorted by start time; rebuilt by each showSchedules.
     */
    private ArrayList<Schedule> daySchedules = new ArrayList<>();
    /**
     * All of the gym's rooms, used to turn a class's lid into a room name.
     */
    private ArrayList<ScheduleLocation> locations = new ArrayList<>();
    /**
     * A Calendar.DAY_OF_WEEK value from 1 to 7, and also the id of the checked button.
     */
    private int selectedDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_gym_schedule, container, false);
        scheduleList = (ListView) rootView.findViewById(R.id.lv_schedules);
        adapter = new ScheduleAdapter();
        scheduleList.setAdapter(adapter);

        // The days of this week from its first day, today's checked.
        RadioGroup dayGroup = (RadioGroup) rootView.findViewById(R.id.rg_schedule_days);
        Calendar calendar = Calendar.getInstance();
        // Read before the calendar is moved to the week's start, so it holds today.
        selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.setTimeInMillis(CommonUtils.getWeekStartMillis());
        for (int i = 0; i < 7; i++) {
            RadioButton button = new RadioButton(getContext());
            // The weekday number becomes the button's id. If the week starts on Monday the ids run
            // 2, 3, 4, 5, 6, 7, 1, and a Sunday class (day 1) matches the last button.
            button.setId(calendar.get(Calendar.DAY_OF_WEEK));
            button.setText(CommonUtils.getWeekDayName(calendar.getTimeInMillis(), getContext()));
            // Width 0 with weight 1 gives the seven buttons equal shares of the row.
            dayGroup.addView(button, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Checked before the listener is set, so this first check does not run showSchedules;
        // onResume does that.
        dayGroup.check(selectedDay);
        dayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is the weekday number itself, so no mapping is needed.
                selectedDay = checkedId;
                showSchedules();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached timetable at once; the fetch below redraws it when fresh data arrives.
        showSchedules();
        final Activity activity = getActivity();
        GymRepository.getInstance().fetchGymData(AccountManager.getInstance().getGymId(activity), activity,
                new GymRepository.GymDataCallback() {
                    @Override
                    public void onLoaded() {
                        if (isAdded()) {
                            showSchedules();
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // On failure the cached timetable stays shown.
                        if (isAdded()) {
                            CommonUtils.showRequestError(activity, error);
                        }
                    }
                });
    }

    /** Shows the cached classes of the selected day, earliest first. */
    private void showSchedules() {
        int gid = AccountManager.getInstance().getGymId(getContext());
        locations = DayDataCenter.getInstance().loadScheduleLocations(gid, getContext());
        daySchedules = new ArrayList<>();
        for (Schedule schedule : DayDataCenter.getInstance().loadSchedules(gid, getContext())) {
            if (schedule.getDay() == selectedDay) {
                daySchedules.add(schedule);
            }
        }
        Collections.sort(daySchedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule first, Schedule second) {
                // Ascending, so a class at offset 32400000 ms comes before one at 64800000 ms.
                return first.getStartTime().compareTo(second.getStartTime());
            }
        });
        adapter.notifyDataSetChanged();
    }

    private class ScheduleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return daySchedules.size();
        }

        @Override
        public Object getItem(int position) {
            return daySchedules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return daySchedules.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gym_schedule, parent, false);
            }
            Schedule schedule = daySchedules.get(position);
            // Offsets are added to today's start only so they can be formatted as clock times: a
            // start of 64800000 ms (18 hours) lands 18 hours past that start.
            long dayStart = CommonUtils.getTodayStartMillis();
            ((TextView) convertView.findViewById(R.id.tv_schedule_time)).setText(
                    CommonUtils.formatHourMinute(dayStart + schedule.getStartTime()) + "-"
                            + CommonUtils.formatHourMinute(dayStart + schedule.getEndTime()));
            ((TextView) convertView.findViewById(R.id.tv_schedule_name)).setText(schedule.getName());
            ((TextView) convertView.findViewById(R.id.tv_schedule_coach)).setText(schedule.getCname());
            ((TextView) convertView.findViewById(R.id.tv_schedule_level)).setText(
                    getString(R.string.gym_schedule_level, schedule.getLevel()));
            // Stays empty when no room has the class's lid; if several rooms match, the last one
            // found is used, since the loop does not stop early.
            String room = "";
            for (ScheduleLocation location : locations) {
                if (location.getId() == schedule.getLid()) {
                    room = location.getName();
                }
            }
            ((TextView) convertView.findViewById(R.id.tv_schedule_room)).setText(room);
            return convertView;
        }
    }
}
