/*
 * Lists the user's purchased member cards. Each time the screen resumes, loadCards shows the card
 * list ActivityHelper already holds and then asks it for a fresh one. When the fresh list arrives
 * it replaces the shared cards field and refreshes the inner CardAdapter. The adapter reads cards
 * by position and draws each row with the card's name, remaining count or balance, validity
 * period, and an active or inactive look.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.CardPurchase;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

public class MyMemberCardsActivity extends CommonActionBarFragmentActivity {
    private ListView cardList;

    // Adapt card list
    private ArrayList<CardPurchase> cards;
    /**
     * The adapter is created on the first updateList call and reused afterwards, so later loads
     * only notify it.
     */
    private CardAdapter adapter;

    private class CardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // cards can be null before anything has been loaded, in which case the list is shown
            // empty instead of failing.
            return cards == null ? 0 : cards.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled row is reused as is. Every field below is set again, so no value from the
            // previous card remains.
            if (itemView == null) {
                itemView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.member_cards_list_element, parent, false);
            }

            TextView cardName = (TextView) itemView.findViewById(R.id.member_card_name);
            TextView cardRemainLabel = (TextView) itemView.findViewById(R.id.member_card_remain_label);
            TextView cardRemain = (TextView) itemView.findViewById(R.id.member_card_remain);
            TextView cardValidTag = (TextView) itemView.findViewById(R.id.member_card_invalid_tag);
            TextView cardTime = (TextView) itemView.findViewById(R.id.member_card_expire);

            CardPurchase card = cards.get(position);
            cardName.setText(card.getName());
            // For types 0, 1, 3 and 5, remain is shown as a plain count. Every other type stores
            // money in hundredths, so a remain of 1234 shows as 12.34 followed by the currency
            // suffix.
            switch (card.getType()) {
                case 0:
                case 1:
                case 3:
                case 5:
                    cardRemainLabel.setText(R.string.member_card_remain_counter);
                    cardRemain.setText(Integer.toString(card.getRemain()));
                    break;
                default:
                    cardRemainLabel.setText(R.string.member_card_remain_money);
                    cardRemain.setText(String.format("%.02f元", (double) card.getRemain() / 100.));
                    break;
            }
            cardTime.setText(String.format(
                    "%s - %s",
                    CommonUtils.formatDotDate(card.getStartTime()),
                    CommonUtils.formatDotDate(card.getEndTime())
            ));

            // Whether the card can be used at the current time picks the background and decides if
            // the invalid tag shows. Both branches set both values, because a recycled row may
            // still carry the other state.
            if (card.isUsableAt(CommonUtils.getCurrentTimeMillis())) {
                itemView.setBackgroundResource(R.drawable.radius_4dp_member_card_bg);
                cardValidTag.setVisibility(View.GONE);
            } else {
                itemView.setBackgroundResource(R.drawable.radius_4dp_member_card_bg_inactive);
                cardValidTag.setVisibility(View.VISIBLE);
            }

            return itemView;
        }
    }

    private void updateList() {
        if (adapter == null) {
            adapter = new CardAdapter();
            cardList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadCards() {
        // The cached list is shown at once, before the load finishes, so the screen is not empty
        // while it waits.
        ActivityHelper helper = ActivityHelper.getInstance(this, null);
        cards = helper.getCardPurchases(this);
        updateList();

        helper.loadCardPurchases(this, new ActivityHelper.MembershipCallback() {
            @Override
            public void onMembershipLoaded(ArrayList<CardPurchase> cards) {
                // The whole list is replaced rather than merged, so cards missing from the new
                // result disappear.
                MyMemberCardsActivity.this.cards = cards;
                updateList();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_member_cards);
        setTitle(R.string.my_member_cards);

        cardList = (ListView) findViewById(R.id.member_cards_list);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here rather than in onCreate refreshes the list each time the user comes back to
        // this screen. cardList has already been set by onCreate.
        loadCards();
    }
}
