/*
 * Lets a member confirm a lesson with a coach for a fixed time slot, paid with one of their member
 * cards. onCreate reads the slot and coach from the launching intent, binds views, wires listeners
 * and then fetches the member's cards for that coach into a list, with the first card preselected.
 * Tapping confirm checks that a card is selected and that the slot has not started, then calls
 * BookingApi.bookCoach. After any outcome the confirm button is hidden and the cancel button is
 * relabelled, so the screen then offers only closing.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.AccountManager;
import com.taltalia.data.BookingApi;
import com.taltalia.data.BookingCallback;
import com.taltalia.data.Booking;
import com.taltalia.data.CardPurchase;
import com.taltalia.data.DeviceBinder;
import com.taltalia.data.DeviceListCallback;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

/**
 * 教练约课界面
 */
public class ConfirmBookActivity extends AppCompatActivity {
	private Button confirmButton;
	private Button cancelButton;

	private TextView notificationView;
	private ListView memberCardList;
	private TextView noMemberCardView;

	private View progressView;

	private long startTime;
	private long endTime;
	private int coachId;

	private MemberCardAdapter memberCardAdapter;
	private ArrayList<CardPurchase> memberCards;

	/**
	 * Index into memberCards of the chosen card; it starts at 0, so the first card is preselected
	 * and confirm uses it unless another row is tapped.
	 */
	private int selectedIndex;

	private void loadIntentExtras() {
		final Intent intent = getIntent();
		// Missing times default to 0, so a launch without a start time is refused by the
		// has-it-started check in confirmBooking.
		startTime = intent.getLongExtra("order_my_coach_start_time", 0);
		endTime = intent.getLongExtra("order_my_coach_end_time", 0);
		// Defaults to -1 when absent and is passed unchanged to both the card request and the
		// booking request.
		coachId = intent.getIntExtra("book_coach_id", -1);
	}

	private void showNotification(int resId) {
		if (notificationView != null) {
			notificationView.setText(resId);
		}
	}

	private void showNotification(SpannableString span) {
		if (notificationView != null) {
			notificationView.setText(span);
		}
	}

	private void bindViews() {
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		notificationView = (TextView) findViewById(R.id.confirm_notification);
		// showBookingTime writes into notificationView, bound just above, and reads startTime and
		// endTime, so loadIntentExtras must already have run.
		showBookingTime();

		noMemberCardView = (TextView) findViewById(R.id.no_valid_member_card_notify);
		noMemberCardView.setVisibility(View.GONE);

		memberCardList = (ListView) findViewById(R.id.valid_member_card_list);
		memberCardAdapter = new MemberCardAdapter();
		memberCardList.setAdapter(memberCardAdapter);

		progressView = findViewById(R.id.confirm_progress_par);
	}

	private void setCancelButtonText(int resId) {
		if (cancelButton != null) {
			cancelButton.setText(resId);
			cancelButton.setBackgroundResource(R.drawable.radius_8dp_bottom_btn_selector);
		}
	}
		
	/**
	 * Builds a two-line message: the formatted text_confirm_booked string holding the start and
	 * end times from CommonUtils.formatHourMinute joined by "-", then the full date and weekday
	 * name of startTime.
	 */
	private void showBookingTime() {
		String beforeFormat = getString(R.string.text_confirm_booked);
		String textForNotification = String.format(beforeFormat, 
				CommonUtils.formatHourMinute(startTime) + "-" + CommonUtils.formatHourMinute(endTime));

		String afterFormat = CommonUtils.formatFullDate(startTime) + " " 
                + CommonUtils.getPreviousWeekDayName(getBaseContext() ,startTime);
		String fullText = textForNotification + "\n" + afterFormat;
		SpannableString ss = new SpannableString(fullText);
		// The first line is bold; everything after it, including the newline and the date line, is
		// drawn at 80% size. With a 20-character first line and a 15-character date line, bold
		// covers 0 to 20 and the smaller size covers 20 to 36.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, textForNotification.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.8f), textForNotification.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		showNotification(ss);
	}

	private void setConfirmVisibility(int visibility) {
		if (confirmButton != null) {
			confirmButton.setVisibility(visibility);
		}
	}

	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmBooking();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClick();
			}
		});
		
		memberCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows draw the selected mark by comparing selectedIndex with their position, so
				// the whole list is redrawn to move the mark.
				selectedIndex = position;
				memberCardAdapter.notifyDataSetChanged();
			}
		});
	}

	private void setProgressVisibility(int visibility) {
		if (progressView != null) {
			progressView.setVisibility(visibility);
		}
	}

	private void loadMemberCards() {
		progressView.setVisibility(View.VISIBLE);

		int mid = AccountManager.getInstance().getUserId(this);
		// Cards are requested for this coach and member with endTime passed along, and the result
		// replaces memberCards.
		DeviceBinder.getInstance().requestMemberCards(coachId, mid, endTime, this, new DeviceListCallback(){
			@Override
			public void onError(ApiError error) {
				// Only the spinner is hidden here; memberCards stays null, so the list stays empty
				// and confirm takes the no-card branch.
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(ArrayList<CardPurchase> devices) {
				// The result is dropped if the activity is already finishing.
				if (!isFinishing()) {
					memberCards = devices;
					// The same list is also handed to the ActivityHelper instance, so it is
					// visible outside this activity.
					ActivityHelper.getInstance(getBaseContext(), null).setMemberCards(memberCards);
					memberCardAdapter.notifyDataSetChanged();
					if (memberCards.size() == 0) {
						noMemberCardView.setVisibility(View.VISIBLE);
					} else {
						noMemberCardView.setVisibility(View.GONE);
					}
					progressView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 确认预约
	 */
	private void confirmBooking() {
		// The list is disabled before any check and never re-enabled, so the card choice is frozen
		// from the first confirm tap.
		memberCardList.setEnabled(false);

		// Covers cards that are still loading or failed to load (null) and an empty list, where
		// size 0 is not greater than selectedIndex 0; no request is sent.
		if (memberCards == null || memberCards.size() <= selectedIndex) {
			setConfirmVisibility(View.GONE);
			setCancelButtonText(R.string.text_book_time_confirm);

			showNotification(R.string.no_member_card_no_book);
			return;
		}

		setProgressVisibility(View.VISIBLE);

		// A slot starting at or before the current time is refused locally, without a request.
		if (startTime <= CommonUtils.getCurrentTimeMillis()) {
			setProgressVisibility(View.GONE);
			showNotification(R.string.text_book_time_of_before);

			setConfirmVisibility(View.GONE);
			setCancelButtonText(R.string.text_book_time_confirm);
			return;
		}

		int memberId = AccountManager.getInstance().getUserId(this);
		// Books with the selected card's id; the -1 and null arguments are passed unchanged.
		BookingApi.getInstance().bookCoach(memberId, coachId, memberCards.get(selectedIndex).getId(),
				-1, startTime, endTime, null, this, new BookingCallback() {
					@Override
					public void onError(ApiError error) {
						//提交失败，不能再提交，只能查看结果。
						setConfirmVisibility(View.GONE);
						setProgressVisibility(View.GONE);
						setCancelButtonText(R.string.text_book_time_confirm);

						// Known error codes map to specific messages, and any other code shows the
						// generic failure text.
						switch (error.getCode()) {
							case DAY_DATA_NO_LESSON:
								showNotification(R.string.text_student_no_lesson);
								break;
							case DAY_DATA_TWO_HOUR_NOT_BOOK:
								showNotification(R.string.text_two_hour_not_book);
								break;
							case DAY_DATA_BOOK_TIME_TOO_MANY:
								showNotification(R.string.reserve_fail_not_reserve_many);
								break;
							case DAY_DATA_TOO_LATER_FORBIDDEN:
								showNotification(R.string.text_72_hour_book);
								break;
							case DAY_DATA_BOOK_TIME_ALREADY_HOLDING:
								showNotification(R.string.text_book_time_already_holding);
								break;
							case DAY_DATA_CID_NOT_EXIST:
								showNotification(R.string.text_try_cid_not_exist);
								break;
							default:
								showNotification(R.string.reserve_fail_notify);
								break;
						}
					}

					@Override
					public void onSuccess(ArrayList<Booking> booking) {
						setProgressVisibility(View.GONE);
						setConfirmVisibility(View.GONE);
						setCancelButtonText(R.string.text_book_time_confirm);

						ConfirmBookActivity.this.showNotification(R.string.order_my_coach_success_notify);
					}
				});
	}

	private void onCancelClick() {
		finish();
	}

	/**
	 * Order matters: extras feed showBookingTime during bindViews, listeners need the bound views,
	 * and loadMemberCards uses coachId, endTime and progressView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_book);

		loadIntentExtras();
		bindViews();
		setListeners();
		loadMemberCards();
	}

	/**
	 * Reads memberCards from the activity directly; getCount returns 0 while the list is still
	 * null.
	 */
	private class MemberCardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return memberCards == null? 0 : memberCards.size();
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
			// Recycled rows are reused, so every field, including the selection mark and cost
			// visibility, is set again below for each position.
			if(convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_available_member_card, parent, false);
			}

			ImageView selectedIcon = (ImageView) convertView.findViewById(R.id.iv_member_card_select);
			TextView cardNameView = (TextView) convertView.findViewById(R.id.tv_member_card_name);
			TextView lessonCostView = (TextView) convertView.findViewById(R.id.tv_lesson_cost);
			TextView cardRemainView = (TextView) convertView.findViewById(R.id.tv_remain);

			if (selectedIndex == position) {
				selectedIcon.setBackgroundResource(R.mipmap.selected_mark);
			} else {
				selectedIcon.setBackgroundResource(R.drawable.gray_circle_1px);
			}

			CardPurchase device = memberCards.get(position);
			cardNameView.setText(device.getName());

			int type = device.getType();
			// 这些类型按次数显示剩余，其余按金额显示
			if (type == 0 || type == 5 ||
					type == 1 || type == 3) {
				lessonCostView.setVisibility(View.GONE);
				cardRemainView.setText(String.format(getString(R.string.text_card_remain) + "%d",device.getRemain()));
			} else {
				lessonCostView.setVisibility(View.VISIBLE);
				// Counted cards print remain as an integer after the label; other cards divide
				// cost and remain by 100 and show them with two decimals, so a remain of 12345 is
				// shown as 123.45.
				lessonCostView.setText(String.format(getString(R.string.text_coach_price), device.getCost() / 100.0));
				cardRemainView.setText(String.format(getString(R.string.text_card_remain) + "%.02f", device.getRemain() / 100.0));
			}

			return convertView;
		}
	}
}
