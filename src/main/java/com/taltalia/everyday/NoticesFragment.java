/*
 * Lists the gym's notices from DayDataCenter in a ListView and refreshes them on each resume.
 * showNotices reloads the list for the current gym id, sorts it and tells the adapter, which reads
 * the notices field directly. It runs once with the cached notices and again after
 * GymRepository.fetchGymData succeeds. On a failed fetch the cached list stays and an error is
 * shown.
 */
package com.taltalia.everyday;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.AccountManager;
import com.taltalia.data.ApiError;
import com.taltalia.data.DayDataCenter;
import com.taltalia.data.GymNotice;
import com.taltalia.data.GymRepository;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The gym page's notices, newest first, each with its title, date, picture and text.
 */
public class NoticesFragment extends Fragment {

    private LayoutInflater inflater;
    private NoticeAdapter adapter;
    /**
     * Replaced, not changed, by each showNotices; the adapter always reads this field, so it sees
     * the new list.
     */
    private ArrayList<GymNotice> notices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_gym_notices, container, false);
        adapter = new NoticeAdapter();
        ((ListView) rootView.findViewById(R.id.lv_gym_notices)).setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showNotices();
        final Activity activity = getActivity();
        GymRepository.getInstance().fetchGymData(AccountManager.getInstance().getGymId(activity), activity,
                new GymRepository.GymDataCallback() {
                    @Override
                    public void onLoaded() {
                        // Skips the redraw when the answer arrives after the fragment has left its
                        // activity, since getContext would then be null.
                        if (isAdded()) {
                            showNotices();
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (isAdded()) {
                            CommonUtils.showRequestError(activity, error);
                        }
                    }
                });
    }

    private void showNotices() {
        int gid = AccountManager.getInstance().getGymId(getContext());
        notices = DayDataCenter.getInstance().loadGymNotices(gid, getContext());
        // Descending, because second is compared to first: timestamps 100 and 200 come out as 200,
        // 100.
        Collections.sort(notices, new Comparator<GymNotice>() {
            @Override
            public int compare(GymNotice first, GymNotice second) {
                return second.getTimestamp().compareTo(first.getTimestamp());
            }
        });
        // Needed after each reload, or the ListView keeps drawing the old count and rows.
        adapter.notifyDataSetChanged();
    }

    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The notice's own id, so each id stays with its notice after re-sorting.
            return notices.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set again for each position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_gym_notice, parent, false);
            }
            GymNotice notice = notices.get(position);
            ((TextView) convertView.findViewById(R.id.tv_notice_title)).setText(notice.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_notice_date)).setText(CommonUtils.formatFullDate(notice.getTimestamp()));
            ImageView image = (ImageView) convertView.findViewById(R.id.iv_notice_image);
            // Reset first, because a recycled row still holds the previous notice's picture.
            image.setImageResource(R.mipmap.iv_not_rectangle_loading_image);
            BitmapCache.getInstance().displayImageDefault(notice.getImagePath(), notice.getImageUri(), getContext(), image);
            ((TextView) convertView.findViewById(R.id.tv_notice_info)).setText(notice.getInfo());
            return convertView;
        }
    }
}
