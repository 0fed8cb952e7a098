/*
 * Shows today's step ranking for the user's gym. If a local self-rank exists for the start of
 * today, it is synced first; then the ranked users for the gym stored by ActivityHelper are
 * fetched into rankUsers and the adapter is notified. The adapter puts the current user's summary
 * row at position 0, followed by one row per ranked user. The summary's place text comes from
 * rankText, which searches rankUsers only while the user holds a current card purchase.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.data.ApiError;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.GymInfo;
import com.taltalia.data.OnRankUserErrorListener;
import com.taltalia.data.OnRankUsersListener;
import com.taltalia.data.RankUser;
import com.taltalia.data.SelfRank;
import com.taltalia.data.UserProfile;
import com.taltalia.data.util.ImageStore;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

public class StepTopActivity extends CommonActionBarFragmentActivity {

    private ListView userList;
    /**
     * Null until the first successful fetch. The adapter reports zero rows while it is null, so no
     * row is drawn before the data arrives.
     */
    private ArrayList<RankUser> rankUsers;
    /**
     * Today's local self-rank, or null when none exists; the summary row shows its count, or zero
     * when it is null.
     */
    SelfRank rankInfo;
    private RankAdapter adapter;

    /**
     * When a local rank for today exists, it is synced before the list is fetched. If the sync
     * fails, a toast is shown, the progress hidden and the list not fetched.
     */
    private void loadRankings() {
        Context context = getBaseContext();
        rankInfo = GoodsManager.getInstance().getSelfRank(CommonUtils.getTodayStartMillis(), context);
        if (rankInfo != null) {
            GoodsManager.getInstance().syncSelfRank(rankInfo, context, new OnRankUserErrorListener() {
                @Override
                public void onSelfRanksLoaded(ArrayList<SelfRank> selfRanks) {
                    loadRankingData();
                }

                @Override
                public void onError(ApiError error) {
                    hideProgress();
                    CommonUtils.showToast(getBaseContext(), R.string.str_err_network_failure);
                }
            });
        } else {
            loadRankingData();
        }
    }

    /**
     * On success, the list is replaced by the server's result and the adapter notified; on
     * failure, only a toast is shown and the list stays as it was.
     */
    private void loadRankingData() {
        Context context = getBaseContext();
        ActivityHelper helper = ActivityHelper.getInstance(context, null);
        GymInfo gymInfo = helper.getGym(context);
        GoodsManager.getInstance().fetchRankUsers(gymInfo.getId(), context, new OnRankUsersListener() {
            @Override
            public void onRankUsersLoaded(ArrayList<RankUser> rankUsers) {
                StepTopActivity.this.rankUsers = rankUsers;
                adapter.notifyDataSetChanged();
                hideProgress();
            }

            @Override
            public void onError(ApiError error) {
                hideProgress();
                CommonUtils.showToast(getBaseContext(), R.string.str_err_network_failure);
            }
        });
    }

    private void hideProgress() {
        ((ProgressBar) findViewById(R.id.step_top_progress)).setVisibility(View.GONE);
    }

    /**
     * Builds the query appended to avatar URLs: the width of 38 dip, converted by
     * CommonUtils.dipToPixels and truncated to an int.
     */
    private String avatarSizeSuffix() {
        return "?imageView2/0/w/" + (int)CommonUtils.dipToPixels(38.0F, getBaseContext());
    }

    /**
     * Compares against the id of the locally stored user, so only that user's row is highlighted.
     */
    private boolean isSelf(int userId) {
        ActivityHelper helper = ActivityHelper.getInstance(this, null);
        return helper.getUser(this).getId() == userId;
    }

    private class RankAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The extra row is the user's own summary at the top; for example, 10 ranked users
            // give 11 rows.
            return rankUsers == null ? 0 : rankUsers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the summary row with no backing item; every later position maps to
            // rankUsers index position - 1.
            if(position == 0) {
                return  null;
            }
            return rankUsers.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            if(position == 0) {
                return 0;
            }
            // A ranked row's id is its rank order; the summary row uses zero.
            return rankUsers.get(position - 1).getOrder();
        }

        /**
         * Shows the stored profile's avatar, nickname, place text and today's count. rankText
         * iterates rankUsers, which is safe here because getCount returns zero until the list
         * exists.
         */
        private View createSelfView(ViewGroup viewGroup) {
            Context context = getBaseContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.step_top_user_element_self, viewGroup, false);
            ActivityHelper helper = ActivityHelper.getInstance(context, null);
            BitmapCache cache = BitmapCache.getInstance();

            CircularImageView head = (CircularImageView) view.findViewById(R.id.step_top_self_head);
            UserProfile profile = helper.getUser(context);
            cache.displayImage(profile.getImgPath(), profile.getImg(), context, head);

            TextView nickname = (TextView) view.findViewById(R.id.step_top_self_nickname);
            nickname.setText(profile.getNickname());

            TextView order = (TextView) view.findViewById(R.id.step_top_self_order);
            order.setText(rankText(profile.getId()));

            TextView count = (TextView) view.findViewById(R.id.step_top_self_count);
            count.setText(Integer.toString(rankInfo != null ? rankInfo.getCount() : 0));
            return view;
        }

        private View createUserView(ViewGroup viewGroup, RankUser user) {
            Context context = getBaseContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.step_top_user_element, viewGroup, false);

            TextView order = (TextView) view.findViewById(R.id.step_top_order);
            order.setText(Integer.toString(user.getOrder()));

            BitmapCache cache = BitmapCache.getInstance();
            CircularImageView head = (CircularImageView) view.findViewById(R.id.step_top_head);
            // A null or blank image shows the default picture. Otherwise the size suffix is added
            // to both the cache path and the URL, so each width is cached separately.
            if(user.getImg() != null && !user.getImg().trim().isEmpty()) {
                cache.displayImageDefault(ImageStore.getCachePath(context, user.getImg() + avatarSizeSuffix()), user.getImg() + avatarSizeSuffix(), context, head);
            }
            else {
                head.setImageResource(R.mipmap.mei_login);
            }

            TextView nickname = (TextView) view.findViewById(R.id.step_top_nickname);
            nickname.setText(user.getNickname());

            TextView count = (TextView) view.findViewById(R.id.step_top_count);
            count.setText(Integer.toString(user.getSteps()));

            // The user's own row uses one highlight colour for all three texts. Other rows use the
            // detail colour for order and nickname and the main colour for the step count.
            if(isSelf(user.getUserId())) {
                int color = CommonUtils.getColor(R.color.per_day_body_problem, StepTopActivity.this);
                order.setTextColor(color);
                nickname.setTextColor(color);
                count.setTextColor(color);
            }
            else {
                int baseColor = CommonUtils.getColor(R.color.sign_top_user_detail_text, StepTopActivity.this);
                order.setTextColor(baseColor);
                nickname.setTextColor(baseColor);
                count.setTextColor(CommonUtils.getColor(R.color.main_color, StepTopActivity.this));
            }
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // The recycled view is never reused. Each call inflates the layout for its position,
            // so a summary row is never rebound as a user row or the reverse.
            View elementView;
            if(position == 0) {
                elementView = createSelfView(viewGroup);
            }
            else {
                elementView = createUserView(viewGroup, (RankUser)getItem(position));
            }
            return elementView;
        }
    }

    /**
     * There are three outcomes. Without a current card purchase, it returns the not-in text. With
     * a card and the user in rankUsers, it returns the formatted order. With a card but the user
     * missing from the list, it returns the not-top text.
     */
    public String rankText(int userId) {
        ActivityHelper helper = ActivityHelper.getInstance(getBaseContext(), null);
        if(DeviceBinder.findCurrentCard(helper.getCardPurchases(getBaseContext()), CommonUtils.getCurrentTimeMillis()) != null) {
            for(RankUser user : rankUsers) {
                if(user.getUserId() == userId) {
                    return String.format(getString(R.string.top_user_order_cn), Integer.toString(user.getOrder()));
                }
            }

            return getString(R.string.top_user_not_top);
        }
        else {
            return getString(R.string.top_user_order_not_in);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_top);

        setBackText(R.string.per_day);
        setTitle(R.string.today_step);

        userList = (ListView)findViewById(R.id.step_top_user_list);
        adapter = new RankAdapter();
        userList.setAdapter(adapter);
        // Called after the adapter is set, because the load callbacks notify it.
        loadRankings();
    }
}
