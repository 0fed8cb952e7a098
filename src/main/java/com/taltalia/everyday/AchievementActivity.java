/*
 * Shows a weekly achievement screen: body weight, fat and muscle compared with the previous week,
 * step minutes, and a list of the week's workout items, with arrows to move between weeks and a
 * share action that sends a screenshot to WeChat. onCreate sets the week range and loads all
 * records before finding and filling views, because the step area and the empty-state image read
 * the loaded lists as soon as their views are found. The week fields and record lists are shared
 * state: navigation handlers shift the week, reload every list and then redraw each section. The
 * workout list adapter reads sportRecords directly, so a reload only shows once notifyAdapters
 * runs.
 */
package com.taltalia.everyday;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.data.catalog.FoodSearcher;
import com.taltalia.data.catalog.WorkoutInfo;
import com.taltalia.data.SelfRank;
import com.taltalia.data.GoodsManager;
import com.taltalia.data.Workout;
import com.taltalia.data.ExerciseItem;
import com.taltalia.data.WorkoutRecordManager;
import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureUploader;
import com.taltalia.everyday.components.SharePopupWindow;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AchievementActivity extends CommonActionBarFragmentActivity {

	/**
	 * Created and registered in registerWeChat during onCreate; both share handlers send their
	 * requests through it.
	 */
	private IWXAPI wxApi;

	// top part
	private RelativeLayout leftArea;
	private TextView dateText;
	private RelativeLayout rightArea;
	/**
	 * Start of the shown week in epoch milliseconds; weekEnd is always weekStart plus one week
	 * (604800000 ms).
	 */
	private long weekStart;
	private long weekEnd;
	/**
	 * The previous week's range, kept exactly one week behind weekStart and weekEnd and used only
	 * for the comparison records.
	 */
	private long prevWeekStart;
	private long prevWeekEnd;

	// default image
	private ImageView defaultImage;

	// upper part of graph
	private ImageView weightFace;
	private ImageView weightArrow;
	private TextView weightChangeText;
	private TextView weightText;
	private ImageView fatFace;
	private ImageView fatArrow;
	private TextView fatChangeText;
	private TextView fatText;
	private ImageView muscleFace;
	private ImageView muscleArrow;
	private TextView muscleChangeText;
	private TextView muscleText;

	// data part
	private ArrayList<MeasureRecord> bodyRecords;
	private ArrayList<MeasureRecord> prevBodyRecords;
	/**
	 * Set only when both weeks have body records; it holds the last element of bodyRecords, taken
	 * as the week's value.
	 */
	private MeasureRecord latestRecord;
	private MeasureRecord prevLatestRecord;

	private ArrayList<SelfRank> stepRecords;
	/**
	 * Every exercise item from every day of the shown week, flattened by loadRecords into one
	 * list; the adapter and updateEmptyState read it.
	 */
	private ArrayList<ExerciseItem> sportRecords = new ArrayList<ExerciseItem>();

	private WorkoutRecordAdapter sportAdapter;
	private ArrayList<Workout> dailySports;

	// view
	private ListView sportListView;
	private ScrollView contentScroll;

	private LinearLayout stepArea;

	private void findDefaultImage() {
		defaultImage = (ImageView) findViewById(R.id.iv_default_lv);
	}

	/**
	 * Anchors the popup to the bottom of the content scroll view. The dismiss listener puts the
	 * window background alpha back to 1.0 however the popup closes, including a tap outside it.
	 */
	private void showSharePopup(Bitmap bitmap) {
		SharePopupWindow menuWindow = new SharePopupWindow(this,
				R.layout.popup_share, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, R.style.sharePopupWindow_anim_style,
				CommonUtils.getColor(R.color.transparent, getBaseContext()));
		menuWindow.showAtLocation((View) findViewById(R.id.sv_achievement_content),
				Gravity.BOTTOM, 0, 0);
		bindShareButtons(menuWindow, bitmap);
		menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				SharePopupWindow.setBackgroundAlpha(AchievementActivity.this, 1.0f);
			}
		});
	}

	private void bindShareButtons(final SharePopupWindow menuWindow,
			final Bitmap bitmap) {
		bindCancelButton(menuWindow, bitmap);
		bindMomentsShare(menuWindow, bitmap);
		bindFriendShare(menuWindow, bitmap);
	}

	/**
	 * Clears the container first because this runs on each week change; without removeAllViews the
	 * rows of earlier weeks would pile up. Each record gets one inflated row whose text fills the
	 * text_minute template with its minutes.
	 */
	private void renderSteps(ArrayList<SelfRank> stepRecords) {
		stepArea.removeAllViews();
		RelativeLayout stepView;
		for (int i = 0; i < stepRecords.size(); i++) {
			stepView = (RelativeLayout) View.inflate(getBaseContext(),
					R.layout.item_step_lv, null);
			TextView stepDetail = (TextView) stepView
					.findViewById(R.id.tv_step_detail);

			stepDetail.setText(String.format(
					getResources().getString(R.string.text_minute),
					Integer.toString(stepRecords.get(i).getMinutes())));
			stepArea.addView(stepView);
		}
	}

	/**
	 * Encodes the bitmap as PNG into memory. If closing the stream fails, the error is only
	 * logged, since the bytes were already copied out.
	 */
	private byte[] bitmapToBytes(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins the type prefix with the current time formatted as hour and minute; a null type gives
	 * just the time. Both share buttons pass "img".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? CommonUtils
				.formatHourMinute(CommonUtils.getCurrentTimeMillis()) : type
				+ CommonUtils.formatHourMinute(CommonUtils
						.getCurrentTimeMillis());
	}

	/**
	 * init view
	 */
	private void initViews() {
		// Order matters: findStepViews renders the steps at once, and updateEmptyState runs last
		// because it reads the lists already loaded by loadData.
		initTitle();
		initDefaultState();
		// get views
		findHeaderViews();
		findWeightViews();
		findStepViews();
		// init views
		initSportList();
		initScroll();
		updateEmptyState();
	}

	/**
	 * Sets the alpha back before dismissing, so the background is restored on this path as well.
	 */
	private void bindCancelButton(final SharePopupWindow menuWindow,
			final Bitmap bitmap) {
		menuWindow.getPopupView().findViewById(R.id.rl_share_cancel_area)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharePopupWindow.setBackgroundAlpha(AchievementActivity.this, 1.0f);
						menuWindow.dismiss();
					}
				});
	}

	private void initTitle() {
		setTitle(R.string.static_achievement);
		setBackText(R.string.per_day);
	}

	/**
	 * Shares the full screenshot to the WeChat timeline scene, with a 120 by 150 pixel filtered
	 * thumbnail sent as PNG bytes.
	 */
	private void bindMomentsShare(final SharePopupWindow menuWindow,
			final Bitmap bitmap) {
		menuWindow.getPopupView().findViewById(R.id.rl_share_moments_area)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WXImageObject imgObj = new WXImageObject(bitmap);
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap,
								120, 150, true);
						msg.thumbData = bitmapToBytes(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						wxApi.sendReq(req);

						menuWindow.dismiss();
					}
				});
	}

	/**
	 * Puts a share icon in the action bar's save slot and makes it clickable.
	 */
	private void initDefaultState() {
		setSaveIconResource(R.mipmap.share_button);
		setSaveIconVisibility(View.VISIBLE);
		setSaveClickable(true);
	}

	/**
	 * Same request as the timeline share, except that the scene is a single chat session.
	 */
	private void bindFriendShare(final SharePopupWindow menuWindow,
			final Bitmap bitmap) {
		menuWindow.getPopupView().findViewById(R.id.rl_share_friend_area)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WXImageObject imgObj = new WXImageObject(bitmap);
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imgObj;
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap,
								120, 150, true);
						msg.thumbData = bitmapToBytes(thumbBmp, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("img");
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;
						wxApi.sendReq(req);

						menuWindow.dismiss();
					}
				});
	}

	private void findHeaderViews() {
		leftArea = (RelativeLayout) findViewById(R.id.rl_left_achievement);
		dateText = (TextView) findViewById(R.id.tv_achievement_date);
		rightArea = (RelativeLayout) findViewById(R.id.rl_right_achievement);
	}

	private void setDefaultImageVisibility(int visibility) {
		defaultImage.setVisibility(visibility);
	}

	private void findWeightViews() {
		weightFace = (ImageView) findViewById(R.id.iv_face_weight);
		weightArrow = (ImageView) findViewById(R.id.iv_arrow_weight);
		weightChangeText = (TextView) findViewById(R.id.tv_weight_change);
		weightText = (TextView) findViewById(R.id.tv_weight);

		fatFace = (ImageView) findViewById(R.id.iv_face_fat);
		fatArrow = (ImageView) findViewById(R.id.iv_arrow_fat);
		fatChangeText = (TextView) findViewById(R.id.tv_fat_change);
		fatText = (TextView) findViewById(R.id.tv_fat);

		muscleFace = (ImageView) findViewById(R.id.iv_face_muscle);
		muscleArrow = (ImageView) findViewById(R.id.iv_arrow_muscle);
		muscleChangeText = (TextView) findViewById(R.id.tv_muscle_change);
		muscleText = (TextView) findViewById(R.id.tv_muscle);
	}

	/**
	 * Renders right away through refreshSteps, so stepRecords must already be loaded when this
	 * runs.
	 */
	private void findStepViews() {
		stepArea = (LinearLayout) findViewById(R.id.ll_achievement_step_area);
		refreshSteps();
	}

	private void initSportList() {
		sportListView = (ListView) findViewById(R.id.lv_this_week_sport_detail);
		sportAdapter = new WorkoutRecordAdapter();
		sportListView.setAdapter(sportAdapter);
	}

	/**
	 * Scrolls the content back to the top.
	 */
	private void initScroll() {
		contentScroll = (ScrollView) findViewById(R.id.sv_achievement_content);
		contentScroll.smoothScrollTo(0, 0);
	}

	/**
	 * Creates the WeChat API with signature checking turned on, then registers the app id with it.
	 */
	private void registerWeChat() {
		wxApi = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * load used data
	 */
	private void loadData() {
		// The week range is set first because every load reads weekStart and weekEnd.
		initWeekRange();
		loadRecords();
		loadStepRecords();
	}

	/**
	 * The label runs from weekStart to the day before weekEnd: if weekStart is day D, the label
	 * ends on D plus six. It then redraws the body figures and the workout list, so the records
	 * must already be loaded.
	 */
	private void refreshDateLabel() {
		dateText.setText(CommonUtils.formatMonthDay(weekStart)
				+ "-"
				+ CommonUtils.formatMonthDay(weekEnd
						- 86400000L));
		updateWeightViews();
		notifyAdapters();
	}

	private void bindNavigation() {
		bindPrevWeek();
		bindNextWeek();
	}

	/**
	 * Forward moves are allowed only while the shown week is earlier than the current one, so the
	 * current week is the latest reachable. Lists load before the redraws that read them, and
	 * updateEmptyState runs last.
	 */
	private void bindNextWeek() {
		rightArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (weekStart < CommonUtils.getWeekStartMillis()) {
					weekStart += 604800000L;
					weekEnd = weekStart + 604800000L;
					prevWeekStart = weekStart
							- 604800000L;
					prevWeekEnd = weekEnd - 604800000L;
					loadRecords();
					refreshDateLabel();
					loadStepRecords();
					refreshSteps();
					updateEmptyState();
				}
			}
		});
	}

	private void bindPrevWeek() {
		leftArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// at most ten weeks back from the current week
				if (weekStart > CommonUtils.getWeekStartMillis()
						- 6048000000L) {
					weekStart -= 604800000L;
					weekEnd = weekStart + 604800000L;
					prevWeekStart = weekStart
							- 604800000L;
					prevWeekEnd = weekEnd - 604800000L;
					loadRecords();
					refreshDateLabel();
					loadStepRecords();
					refreshSteps();
					updateEmptyState();
				}
			}
		});
	}

	/**
	 * Captures the whole window, action bar included, from the decor view's drawing cache and
	 * hands the bitmap to the share popup.
	 */
	private void captureScreen() {
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		showSharePopup(bitmap);
	}

	/**
	 * Hides the step area completely when the week has no step records; otherwise it rebuilds the
	 * rows and shows them.
	 */
	private void refreshSteps() {
		if (stepRecords.size() > 0) {
			renderSteps(stepRecords);
			stepArea.setVisibility(View.VISIBLE);
		} else {
			stepArea.setVisibility(View.GONE);
		}
	}

	/**
	 * The placeholder image shows only when both steps and workouts are empty; body records are
	 * not considered.
	 */
	private void updateEmptyState() {
		if (stepRecords.size() <= 0 && sportRecords.size() <= 0) {
			setDefaultImageVisibility(View.VISIBLE);
		} else {
			setDefaultImageVisibility(View.GONE);
		}
	}

	private void initWeekRange() {
		weekStart = CommonUtils.getWeekStartMillis();
		weekEnd = weekStart + 604800000L;
		prevWeekStart = weekStart - 604800000L;
		prevWeekEnd = weekEnd - 604800000L;
	}

	/**
	 * Looks up the current user's id and fetches that user's body records for this week and the
	 * previous week, then the week's workouts. A new sportRecords list is built on each call, and
	 * the adapter sees it on its next notify.
	 */
	private void loadRecords() {
		int id = ActivityHelper.getInstance(getBaseContext(), null)
				.getUser(getBaseContext()).getId();
		bodyRecords = MeasureUploader.getInstance().getRecords(id, weekStart, weekEnd,
				getBaseContext());
		prevBodyRecords = MeasureUploader.getInstance().getRecords(id, prevWeekStart,
				prevWeekEnd, getBaseContext());

		sportRecords = new ArrayList<ExerciseItem>();
		dailySports = WorkoutRecordManager.getInstance().getWorkouts(id,
				Long.valueOf(weekStart), Long.valueOf(weekEnd), getBaseContext());

		for (int i = 0; i < dailySports.size(); i++) {
			Workout sports = dailySports.get(i);
			sportRecords.addAll(sports.getItems());
		}
	}

	/**
	 * This query takes only the week range and context, with no user id.
	 */
	private void loadStepRecords() {
		stepRecords = GoodsManager.getInstance().getRecords(weekStart, weekEnd, getBaseContext());
	}

	/**
	 * Picks one of three displays: no current-week records shows "--" everywhere, even when last
	 * week has data; current-week records alone show absolute values with no change; records in
	 * both weeks show values and changes. Only the last record of each week counts.
	 */
	private void updateWeightViews() {
		if (bodyRecords.size() <= 0) {
			if (prevBodyRecords.size() <= 0) {
				// 没有数据
				// weight
				weightFace.setImageResource(R.mipmap.happy_face);
				weightArrow.setVisibility(View.GONE);
				weightChangeText.setText("--");
				weightText.setText("--");
				// muscle
				muscleFace.setImageResource(R.mipmap.happy_face);
				muscleArrow.setVisibility(View.GONE);
				muscleChangeText.setText("--");
				muscleText.setText("--");
				// fat
				fatFace.setImageResource(R.mipmap.happy_face);
				fatArrow.setVisibility(View.GONE);
				fatChangeText.setText("--");
				fatText.setText("--");
			} else {
				// 有上个星期的数据
				// weight
				weightFace.setImageResource(R.mipmap.happy_face);
				weightArrow.setVisibility(View.GONE);
				weightChangeText.setText("--");
				weightText.setText("--");
				// muscle
				muscleFace.setImageResource(R.mipmap.happy_face);
				muscleArrow.setVisibility(View.GONE);
				muscleChangeText.setText("--");
				muscleText.setText("--");
				// fat
				fatFace.setImageResource(R.mipmap.happy_face);
				fatArrow.setVisibility(View.GONE);
				fatChangeText.setText("--");
				fatText.setText("--");
			}
		} else {
			// 有本星期的数据
			if (prevBodyRecords.size() <= 0) {
				MeasureRecord currentRecord = bodyRecords.get(bodyRecords.size()
						- 1);
				// Stored values are thousandths. Fat and muscle act as fractions of weight: weight
				// 70500 gives 70.5 kg and fat 200 gives 0.2, so the fat shown is 70.5 × 0.2 = 14.1
				// kg.
				double w = currentRecord.getValue("weight")
						/ 1000.0;
				double f = currentRecord.getValue("fat")
						/ 1000.0;
				double m = currentRecord.getValue("muscle")
						/ 1000.0;
				// weight
				weightFace.setImageResource(R.mipmap.happy_face);
				weightArrow.setVisibility(View.GONE);
				weightChangeText.setText("--");
				weightText.setText(String.format(
						getResources().getString(R.string.empty_kg), w));
				// muscle
				muscleFace.setImageResource(R.mipmap.happy_face);
				muscleArrow.setVisibility(View.GONE);
				muscleChangeText.setText("--");
				muscleText.setText(String.format(
						getResources().getString(R.string.empty_kg), m * w));
				// fat
				fatFace.setImageResource(R.mipmap.happy_face);
				fatArrow.setVisibility(View.GONE);
				fatChangeText.setText("--");
				fatText.setText(String.format(
						getResources().getString(R.string.empty_kg), w * f));

			} else {
				latestRecord = bodyRecords.get(bodyRecords.size()
						- 1);
				prevLatestRecord = prevBodyRecords.get(prevBodyRecords.size()
						- 1);

				// 本周全都有数据，计算生成各个变化
				// 本星期量化后数据
				double w = latestRecord.getValue("weight")
						/ 1000.0;
				double f = latestRecord.getValue("fat")
						/ 1000.0;
				double m = latestRecord.getValue("muscle")
						/ 1000.0;
				// 上星期量化后数据
				double pw = prevLatestRecord.getValue("weight")
						/ 1000.0;
				double pf = prevLatestRecord.getValue("fat")
						/ 1000.0;
				double pm = prevLatestRecord.getValue("muscle")
						/ 1000.0;

				// weight
				if (w == 0 || pw == 0) {
					weightFace.setImageResource(R.mipmap.happy_face);
					weightArrow.setVisibility(View.GONE);
					weightChangeText.setText(R.string.achievement_empty);
					if (latestRecord.getValue("weight") == 0) {
						weightText.setText(R.string.achievement_empty);
					} else {
						weightText.setText(String.format(
								getResources().getString(R.string.empty_kg), w));
					}
				} else {
					// Example: 70.5 this week against 71.0 last week gives -0.5, which shows a
					// happy face, a green down arrow and a change of 0.5, negated so the text is
					// positive.
					double changeWeight = w - pw;
					if (changeWeight > 0) {
						weightFace.setImageResource(R.mipmap.unhappy_face);
						weightArrow.setImageResource(R.mipmap.indicator_red_up);
						weightArrow.setVisibility(View.VISIBLE);
						weightChangeText
								.setText(String.format(getResources()
										.getString(R.string.empty_kg),
										changeWeight));
						weightText.setText(String.format(
								getResources().getString(R.string.empty_kg), w));
					} else if (changeWeight < 0) {
						weightFace.setImageResource(R.mipmap.happy_face);
						weightArrow
								.setImageResource(R.mipmap.indicator_green_down);
						weightArrow.setVisibility(View.VISIBLE);
						weightChangeText
								.setText(String.format(getResources()
										.getString(R.string.empty_kg),
										-changeWeight));
						weightText.setText(String.format(
								getResources().getString(R.string.empty_kg), w));
					} else if (changeWeight == 0) {
						weightFace.setImageResource(R.mipmap.happy_face);
						weightArrow.setVisibility(View.GONE);
						weightChangeText.setText(R.string.achievement_empty);
						weightText.setText(String.format(
								getResources().getString(R.string.empty_kg), w));
					}
				}

				// fat
				if (f == 0 || pf == 0 || w == 0 || pw == 0) {
					fatFace.setImageResource(R.mipmap.happy_face);
					fatArrow.setVisibility(View.GONE);
					fatChangeText.setText(R.string.achievement_empty);
					if (latestRecord.getValue("fat") == 0
							|| latestRecord.getValue("weight") == 0) {
						fatText.setText(R.string.achievement_empty);
					} else {
						fatText.setText(String
								.format(getResources().getString(R.string.empty_kg), f
										* w));
					}
				} else {
					double changeFat = f * w - pf * pw;
					if (changeFat > 0) {
						fatFace.setImageResource(R.mipmap.unhappy_face);
						fatArrow.setImageResource(R.mipmap.indicator_red_up);
						fatArrow.setVisibility(View.VISIBLE);
						fatChangeText.setText(String.format(getResources()
								.getString(R.string.empty_kg), changeFat));
						fatText.setText(String
								.format(getResources().getString(R.string.empty_kg), f
										* w));
					} else if (changeFat < 0) {
						fatFace.setImageResource(R.mipmap.happy_face);
						fatArrow.setImageResource(R.mipmap.indicator_green_down);
						fatArrow.setVisibility(View.VISIBLE);
						fatChangeText.setText(String.format(getResources()
								.getString(R.string.empty_kg), -changeFat));
						fatText.setText(String
								.format(getResources().getString(R.string.empty_kg), f
										* w));
					} else if (changeFat == 0) {
						fatFace.setImageResource(R.mipmap.happy_face);
						fatArrow.setVisibility(View.GONE);
						fatChangeText.setText(R.string.achievement_empty);
						fatText.setText(String
								.format(getResources().getString(R.string.empty_kg), f
										* w));
					}
				}

				// muscle
				if (m == 0 || pm == 0 || w == 0 || pw == 0) {
					muscleFace.setImageResource(R.mipmap.happy_face);
					muscleArrow.setVisibility(View.GONE);
					muscleChangeText.setText(R.string.achievement_empty);
					if (latestRecord.getValue("muscle") == 0
							|| latestRecord.getValue("weight") == 0) {
						muscleText.setText(R.string.achievement_empty);
					} else {
						muscleText
								.setText(String
										.format(getResources().getString(R.string.empty_kg),
												w
														* m));
					}
				} else {
					// Muscle runs the other way: a gain is good and shows a happy face with a
					// green up arrow, while a loss shows an unhappy face with a red down arrow.
					double changeMuscle = m * w - pw * pm;
					if (changeMuscle > 0) {
						muscleFace.setImageResource(R.mipmap.happy_face);
						muscleArrow.setImageResource(R.mipmap.indicator_green_up);
						muscleArrow.setVisibility(View.VISIBLE);
						muscleChangeText.setText(String.format(getResources()
								.getString(R.string.empty_kg), changeMuscle));
						muscleText
								.setText(String
										.format(getResources().getString(R.string.empty_kg),
												w
														* m));
					} else if (changeMuscle < 0) {
						muscleFace.setImageResource(R.mipmap.unhappy_face);
						muscleArrow
								.setImageResource(R.mipmap.indicator_red_down);
						muscleArrow.setVisibility(View.VISIBLE);
						muscleChangeText.setText(String.format(getResources()
								.getString(R.string.empty_kg), -changeMuscle));
						muscleText
								.setText(String
										.format(getResources().getString(R.string.empty_kg),
												w
														* m));
					} else if (changeMuscle == 0) {
						muscleFace.setImageResource(R.mipmap.happy_face);
						muscleArrow.setVisibility(View.GONE);
						muscleChangeText.setText(R.string.achievement_empty);
						muscleText
								.setText(String
										.format(getResources().getString(R.string.empty_kg),
												w
														* m));
					}
				}
			}
		}
	}

	/**
	 * Refreshes the list and then sizes the ListView from its children, so its height follows the
	 * new row count.
	 */
	private void notifyAdapters() {
		sportAdapter.notifyDataSetChanged();
		CommonUtils.setListViewHeightByChildren(sportListView);
	}

	/**
	 * loadData must come before initViews, and refreshDateLabel must come after it, because the
	 * view setup and the label refresh both read the loaded lists and the found views. Navigation
	 * is bound last, once the week fields exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievement);

		findDefaultImage();
		loadData();
		initViews();
		registerWeChat();
		refreshDateLabel();
		bindNavigation();
	}

	/**
	 * Takes a screenshot and opens the share popup.
	 */
	@Override
	public void onComplete(View view) {
		captureScreen();
	}

	/**
	 * Rows come straight from the sportRecords field at call time, so replacing the list in
	 * loadRecords takes effect on the next notify.
	 */
	private class WorkoutRecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always gives sportRecords.size(), because the zero branch is taken only when that
			// size is already zero.
			return sportRecords.size() <= 0 && stepRecords == null ? 0 : sportRecords
					.size();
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
			// Reuses the row's holder when a recycled view is passed in. The catalog entry for the
			// item's type id supplies the name, unit and calories. The fully qualified util
			// ExerciseItem is a different class from the imported data ExerciseItem, and it
			// formats the detail line through describe.
			ExerciseItem exerciseItem = sportRecords.get(position);
			WorkoutRecordHolder workoutRecordHolder;

			if (convertView == null) {
				convertView = View.inflate(getBaseContext(),
						R.layout.item_lesson_lv, null);
				workoutRecordHolder = new WorkoutRecordHolder(convertView);
				convertView.setTag(workoutRecordHolder);
			} else {
				workoutRecordHolder = (WorkoutRecordHolder) convertView.getTag();
			}

			int tid = exerciseItem.getTid();
			WorkoutInfo info = FoodSearcher.getInstance().getWorkoutInfo(tid,
					getBaseContext());

			com.taltalia.everyday.util.ExerciseItem exerciseDetail = new com.taltalia.everyday.util.ExerciseItem(
					info.getName(), info.getUnit(), exerciseItem.getCount(),
					Integer.toString(info.getCalories()), exerciseItem.getTid(),
					exerciseItem.getId());
			// set values
			workoutRecordHolder.nameText.setText(info.getName());
			workoutRecordHolder.detailText.setText(exerciseDetail.describe());

			return convertView;
		}
	}

	/**
	 * Caches the two text views of a workout row, so recycled rows skip repeated findViewById
	 * calls.
	 */
	private class WorkoutRecordHolder {

		TextView nameText;
		TextView detailText;

		WorkoutRecordHolder(View convertView) {
			nameText = (TextView) convertView
					.findViewById(R.id.tv_workout_record_name);
			detailText = (TextView) convertView
					.findViewById(R.id.tv_workout_record_detail);
		}
	}

}
