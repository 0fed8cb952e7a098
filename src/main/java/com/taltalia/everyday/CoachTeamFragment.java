/*
 * Shows the gym's coaches in a list, ordered by ascending id, with one row per coach. Each resume
 * fills the shared coaches field twice. The first list is the one ActivityHelper returns at once,
 * and the second is the one handed to the load callback. Each time, the list is sorted and the
 * adapter is notified. The adapter reads that field directly, so its count and rows follow
 * whichever list was assigned last. Rows are recycled through a holder stored as the view tag, and
 * bindCoach fills each row with placeholders before asking BitmapCache for the coach images.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.Coach;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment for the page which shows all the coaches in the gym.
 */
public class CoachTeamFragment extends Fragment {

    private ViewGroup rootView;
    private ListView coachList;
    private CoachAdapter adapter;
    /**
     * List read by the adapter. It is null until the first onResume, and getCount reports zero in
     * that case. It is reassigned on each load and then sorted in place.
     */
    private ArrayList<Coach> coaches;

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    private class CoachHolder {
        ImageView photo;
        CircularImageView headPhoto;
        TextView nameText;
        TextView typeText;
        TextView descText;
        Button tryButton;
    }

    /**
     * Reads the fragment's coaches field instead of keeping its own copy, so notifyDataSetChanged
     * must follow every reassignment of that field.
     */
    private class CoachAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private CoachAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return coaches == null ? 0 : coaches.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids follow list order and change after a
            // reload or a resort.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CoachHolder holder;
            // A null convertView means there is no row to recycle. The row is inflated with
            // attachToRoot false, because the ListView adds the row itself, and it is tagged with
            // a new holder. Otherwise the tagged holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.coach_list_element,
                        parent, false);
                holder = new CoachHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.coach_photo);
                holder.headPhoto = (CircularImageView) convertView.findViewById(R.id.coach_head_photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.coach_name_big);
                holder.typeText = (TextView) convertView.findViewById(R.id.coach_type_title);
                holder.descText = (TextView) convertView.findViewById(R.id.coach_desc);
                holder.tryButton = (Button) convertView.findViewById(R.id.btn_coach_free_try);

                convertView.setTag(holder);
            } else {
                holder = (CoachHolder) convertView.getTag();
            }

            // Binding runs for new and recycled rows alike, so a reused row shows this position's
            // coach instead of the previous one.
            bindCoach(position, coaches, holder.photo, holder.headPhoto,
                    holder.nameText, holder.typeText, holder.descText,
                    holder.tryButton);

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_coach_team, container, false);
        coachList = (ListView) rootView.findViewById(R.id.coach_team_list);

        adapter = new CoachAdapter(inflater);
        coachList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, not only on creation, refreshes the list each time the page
        // comes back into view.
        loadCoaches();
    }

    private void loadCoaches() {
        final FragmentActivity activity = getActivity();
        final ActivityHelper activityHelper = ActivityHelper.getInstance(activity, null);
        // Cached coaches show immediately; loadCoaches replaces them when its callback fires.
        // sortCoaches is called on this result directly, so it must be non-null.
        coaches = ActivityHelper.getInstance(activity, null).getCoaches(activity);
        sortCoaches(coaches);
        adapter.notifyDataSetChanged();

        // The callback replaces the list with newCoaches; starCoaches is not used here.
        activityHelper.loadCoaches(activity, new ActivityHelper.CoachListCallback() {
            @Override
            public void onCoachesLoaded(ArrayList<Coach> newCoaches, ArrayList<Coach> starCoaches) {
                coaches = newCoaches;
                sortCoaches(coaches);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Bind views with data.
     */
    private void bindCoach(int position, ArrayList<Coach> coaches, ImageView photo,
                           CircularImageView headPhoto,
                           TextView nameText, TextView typeText, TextView descText,
                           Button tryButton) {
        // Returns without binding anything when no list is set.
        if (coaches == null) return;
        Coach coach = coaches.get(position);
        // The placeholder is set before BitmapCache is asked for the photo, so a recycled row
        // starts from the loading image instead of the previous coach's photo.
        photo.setImageResource(R.mipmap.iv_not_rectangle_loading_image);
        BitmapCache.getInstance().displayImageDefault(
                coach.getImagePath(), coach.getImageUri(), getContext(), photo);
        headPhoto.setImageResource(R.mipmap.mei_splash);
        BitmapCache.getInstance().displayImageDefault(
                coach.getHeadPath(), coach.getHeadUri(), getContext(), headPhoto);
        nameText.setText(coach.getName());
        typeText.setText(coach.getTitle());
        descText.setText(coach.getInfo());
        // INVISIBLE hides the free-try button but keeps its space in the row layout.
        tryButton.setVisibility(View.INVISIBLE);
    }

    private void sortCoaches(ArrayList<Coach> coaches) {
        // Sorts in place by ascending id. For example, ids 3 and 7 give 3 - 7 = -4, so coach 3
        // comes first.
        Collections.sort(coaches, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareById((Coach) o1, (Coach) o2);
            }

            public int compareById(Coach first, Coach second) {
                return first.getId() - second.getId();
            }
        });
    }
}
