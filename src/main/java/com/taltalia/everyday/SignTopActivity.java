/*
 * Fetches this week's sign-in ranking for the gym kept by ActivityHelper and lists it under a
 * header row for the current user. rankUsers stays null until the fetch answers, which keeps the
 * list empty. On success the listener stores the ranking, notifies the adapter and hides the
 * progress view. On failure it only hides the progress view and shows a network toast. The adapter
 * builds the header from the saved profile and sign count, and finds the user's place in rankUsers
 * through rankText.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.OnRankUsersListener;
import com.taltalia.data.RankUser;
import com.taltalia.data.UserProfile;
import com.taltalia.data.util.ImageStore;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

/**
 * This week's sign-in ranking for the user's gym, in the form of the step ranking: the first row
 * is the user's own entry, then the members by sign-ins.
 */
public class SignTopActivity extends CommonActionBarFragmentActivity {

    /**
     * Null until the ranking arrives. RankAdapter reports no rows while it is null, so neither
     * rankText nor the row lookups run before then.
     */
    private ArrayList<RankUser> rankUsers;
    private RankAdapter adapter;

    private void loadRankings() {
        Context context = getBaseContext();
        // The gym comes from what is kept on this device, not from a fresh server request.
        int gymId = ActivityHelper.getInstance(context, null).getGym(context).getId();
        GoodsManager.getInstance().fetchSignRankUsers(gymId, context, new OnRankUsersListener() {
            @Override
            public void onRankUsersLoaded(ArrayList<RankUser> users) {
                rankUsers = users;
                adapter.notifyDataSetChanged();
                findViewById(R.id.step_top_progress).setVisibility(View.GONE);
            }

            @Override
            public void onError(ApiError error) {
                findViewById(R.id.step_top_progress).setVisibility(View.GONE);
                CommonUtils.showToast(getBaseContext(), R.string.str_err_network_failure);
            }
        });
    }

    /**
     * A linear search that returns the formatted place of the first entry with this user id. For
     * example, order 4 is filled into top_user_order_cn as "4". When the user is absent, the
     * not-in-ranking text is returned instead.
     */
    private String rankText(int userId) {
        for (RankUser user : rankUsers) {
            if (user.getUserId() == userId) {
                return String.format(getString(R.string.top_user_order_cn), Integer.toString(user.getOrder()));
            }
        }
        return getString(R.string.top_user_not_top);
    }

    /** Position 0 is the user's own row; position p > 0 shows rankUsers[p - 1]. */
    private class RankAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Adds one row for the user's own header. While the ranking is null even the header is
            // withheld, since the header needs rankText.
            return rankUsers == null ? 0 : rankUsers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The header row has no RankUser behind it, so it returns null.
            return position == 0 ? null : rankUsers.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no key of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = SignTopActivity.this;
            LayoutInflater inflater = LayoutInflater.from(context);
            ActivityHelper helper = ActivityHelper.getInstance(context, null);
            UserProfile profile = helper.getUser(context);
            // convertView is not reused. Each call inflates the layout for its kind of row, header
            // or member.
            if (position == 0) {
                View view = inflater.inflate(R.layout.step_top_user_element_self, parent, false);
                BitmapCache.getInstance().displayImage(profile.getImgPath(), profile.getImg(), context,
                        (ImageView) view.findViewById(R.id.step_top_self_head));
                ((TextView) view.findViewById(R.id.step_top_self_nickname)).setText(profile.getNickname());
                ((TextView) view.findViewById(R.id.step_top_self_order)).setText(rankText(profile.getId()));
                ((TextView) view.findViewById(R.id.step_top_self_count))
                        .setText(Integer.toString(helper.getSignCount(context)));
                return view;
            }
            // Member rows are shifted by one for the header: position 1 shows rankUsers[0],
            // position 2 shows rankUsers[1].
            RankUser user = rankUsers.get(position - 1);
            View view = inflater.inflate(R.layout.step_top_user_element, parent, false);
            ((TextView) view.findViewById(R.id.step_top_order)).setText(Integer.toString(user.getOrder()));
            ImageView head = (ImageView) view.findViewById(R.id.step_top_head);
            // An image name that is blank after trimming gets the default head instead of a
            // download.
            if (user.getImg().trim().isEmpty()) {
                head.setImageResource(R.mipmap.mei_login);
            } else {
                BitmapCache.getInstance().displayImageDefault(ImageStore.getCachePath(context, user.getImg()),
                        user.getImg(), context, head);
            }
            ((TextView) view.findViewById(R.id.step_top_nickname)).setText(user.getNickname());
            TextView count = (TextView) view.findViewById(R.id.step_top_count);
            count.setText(Integer.toString(user.getSteps()));
            // The user's own entry in the list is highlighted as in the step ranking.
            int color = user.getUserId() == profile.getId() ? R.color.per_day_body_problem : R.color.main_color;
            count.setTextColor(CommonUtils.getColor(color, context));
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_top);
        setBackText(R.string.per_day);
        setTitle(R.string.sign_top_title);

        // The adapter is attached before loading starts, so the listener has a list to notify when
        // the ranking arrives.
        adapter = new RankAdapter();
        ((ListView) findViewById(R.id.step_top_user_list)).setAdapter(adapter);
        loadRankings();
    }
}
