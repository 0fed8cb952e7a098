/*
 * Fills the gym introduction tab from local data first and refreshes it from the network on every
 * resume. onCreateView keeps the inflater and the view references that showGym and showRooms write
 * into, so both run only after it. onResume shows the gym cached by ActivityHelper and the rooms
 * cached in DayDataCenter, then starts two requests. The first is ActivityHelper.loadGym, whose
 * gym is passed to showGym. The second is GymRepository.fetchGymData, after which showRooms
 * rereads the rooms from DayDataCenter.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.GymInfo;
import com.taltalia.data.GymRepository;
import com.taltalia.data.GymRoom;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

/**
 * The gym page's first tab: the gym's name, picture, address, phone, opening hours and
 * information, and its rooms. The cached gym shows at once, then both are fetched and shown again.
 */
public class IntroductionFragment extends Fragment {

    /**
     * Kept from onCreateView so showRooms can inflate room rows later.
     */
    private LayoutInflater inflater;
    private ImageView gymImage;
    private TextView nameText;
    private TextView locationText;
    private TextView telText;
    private TextView hoursText;
    private TextView infoText;
    private LinearLayout roomsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_gym_introduction, container, false);
        gymImage = (ImageView) rootView.findViewById(R.id.iv_gym_image);
        nameText = (TextView) rootView.findViewById(R.id.tv_gym_name);
        locationText = (TextView) rootView.findViewById(R.id.tv_gym_location);
        telText = (TextView) rootView.findViewById(R.id.tv_gym_tel);
        hoursText = (TextView) rootView.findViewById(R.id.tv_gym_opening_hours);
        infoText = (TextView) rootView.findViewById(R.id.tv_gym_info);
        roomsLayout = (LinearLayout) rootView.findViewById(R.id.ll_gym_rooms);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows whatever is cached at once, so the tab is filled before either request answers.
        showGym(ActivityHelper.getInstance(getContext(), null).getGym(getContext()));
        showRooms();
        // Taken once here so the error callback still has an activity for its message.
        final Activity activity = getActivity();
        ActivityHelper.getInstance(activity, null).loadGym(activity, new ActivityHelper.GymCallback() {
            @Override
            public void onGymLoaded(GymInfo gym) {
                // The answer can arrive after the fragment has left its activity; isAdded skips
                // the redraw then, since getString and getContext need the fragment attached.
                if (isAdded()) {
                    showGym(gym);
                }
            }
        });
        GymRepository.getInstance().fetchGymData(AccountManager.getInstance().getGymId(activity), activity,
                new GymRepository.GymDataCallback() {
                    @Override
                    public void onLoaded() {
                        if (isAdded()) {
                            showRooms();
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // A failed fetch leaves the cached rooms on screen and only shows the
                        // error.
                        if (isAdded()) {
                            CommonUtils.showRequestError(activity, error);
                        }
                    }
                });
    }

    /** A null gym (none cached yet) leaves the views as they are. */
    private void showGym(GymInfo gym) {
        if (gym == null) {
            return;
        }
        BitmapCache.getInstance().displayImageDefault(gym.getImagePath(), gym.getImageUri(), getContext(), gymImage);
        nameText.setText(gym.getName());
        locationText.setText(gym.getLocation());
        telText.setText(gym.getTel());
        // Opening and closing times are offsets from the start of the day.
        long dayStart = CommonUtils.getTodayStartMillis();
        // An openTime of 32400000 ms (9 hours) lands 9 hours past today's start before it is
        // formatted.
        hoursText.setText(getString(R.string.gym_opening_hours, CommonUtils.formatHourMinute(dayStart + gym.getOpenTime()),
                CommonUtils.formatHourMinute(dayStart + gym.getCloseTime())));
        infoText.setText(gym.getInfo());
    }

    private void showRooms() {
        // Cleared first because showRooms runs on every resume and again after each fetch; without
        // it rows would pile up.
        roomsLayout.removeAllViews();
        int gid = AccountManager.getInstance().getGymId(getContext());
        for (GymRoom room : DayDataCenter.getInstance().loadGymRooms(gid, getContext())) {
            View row = inflater.inflate(R.layout.item_gym_room, roomsLayout, false);
            ImageView image = (ImageView) row.findViewById(R.id.iv_gym_room_image);
            // Each row is newly inflated, so the placeholder is set here before
            // displayImageDefault is given the room's cache path and URI.
            image.setImageResource(R.mipmap.iv_not_rectangle_loading_image);
            BitmapCache.getInstance().displayImageDefault(room.getImagePath(), room.getImageUri(), getContext(), image);
            ((TextView) row.findViewById(R.id.tv_gym_room_name)).setText(room.getName());
            ((TextView) row.findViewById(R.id.tv_gym_room_info)).setText(room.getInfo());
            roomsLayout.addView(row);
        }
    }
}
