/*
 * Shows the chosen gym's coaches sorted by id, with a mark beside the coach whose id came in the
 * starting intent. The list is first filled from what ActivityHelper keeps on the device, then
 * again once the server list arrives. The coaches field is shared by three parts: showCoaches
 * replaces and sorts it, the adapter reads it for every row, and the click listener returns the
 * Coach at the tapped position. All three therefore read the same list in the same order.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
 * Lists the gym's coaches with the one given as "already_select_coach_id" marked. A tap returns
 * the coach tapped as "result_select_coach" with RESULT_OK.
 */
public class SelectOtherCoachActivity extends CommonActionBarFragmentActivity {

    private ArrayList<Coach> coaches = new ArrayList<>();
    /**
     * Defaults to 0 when the extra is absent, which marks no coach unless one has id 0.
     */
    private int selectedCoachId;
    private CoachAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_other_coach);
        setTitle(R.string.coach_select_title);
        selectedCoachId = getIntent().getIntExtra("already_select_coach_id", 0);

        ListView coachList = (ListView) findViewById(R.id.lv_select_coach);
        // The adapter must exist before showCoaches runs below, since showCoaches notifies it.
        adapter = new CoachAdapter();
        coachList.setAdapter(adapter);
        coachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The Coach travels as an intent extra, so the type must be Parcelable or
                // Serializable for this call to compile.
                result.putExtra("result_select_coach", coaches.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Cached coaches first, then the refreshed list.
        ActivityHelper helper = ActivityHelper.getInstance(this, null);
        showCoaches(helper.getCoaches(this));
        helper.loadCoaches(this, new ActivityHelper.CoachListCallback() {
            @Override
            public void onCoachesLoaded(ArrayList<Coach> allCoaches, ArrayList<Coach> starCoaches) {
                // The server answer can arrive after the screen has started closing. This check
                // skips refreshing a list that is no longer shown.
                if (!isFinishing()) {
                    showCoaches(allCoaches);
                }
            }
        });
    }

    /** Sorts a copy by coach id, as the coach team shows them. */
    private void showCoaches(ArrayList<Coach> list) {
        // Copying means the sort reorders only this screen's list, not the list object passed in.
        coaches = new ArrayList<>(list);
        Collections.sort(coaches, new Comparator<Coach>() {
            @Override
            public int compare(Coach first, Coach second) {
                // Ascending by id: a coach with id 3 sorts before one with id 7, because 3 - 7 is
                // negative.
                return first.getId() - second.getId();
            }
        });
        adapter.notifyDataSetChanged();
    }

    private class CoachAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return coaches.size();
        }

        @Override
        public Object getItem(int position) {
            return coaches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The coach id serves as the row id.
            return coaches.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are. Every view below is set again, so nothing
                // from the previous coach remains.
                convertView = getLayoutInflater().inflate(R.layout.item_select_coach, parent, false);
            }
            Coach coach = coaches.get(position);
            CircularImageView head = (CircularImageView) convertView.findViewById(R.id.civ_select_coach_head);
            // The placeholder is set first, so a reused row does not show the previous coach's
            // head while the new image loads.
            head.setImageResource(R.mipmap.mei_splash);
            BitmapCache.getInstance().displayImageDefault(coach.getHeadPath(), coach.getHeadUri(), SelectOtherCoachActivity.this, head);
            ((TextView) convertView.findViewById(R.id.tv_select_coach_name)).setText(coach.getName());
            ((TextView) convertView.findViewById(R.id.tv_select_coach_title)).setText(coach.getTitle());
            ((ImageView) convertView.findViewById(R.id.iv_select_coach_mark))
                    .setVisibility(coach.getId() == selectedCoachId ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
