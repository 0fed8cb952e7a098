/*
 * Shows one user's food records a week at a time. A seven-cell date grid picks a day, and four
 * meal sections (breakfast, lunch, snack, dinner) list that day's food entries, photos and calorie
 * totals. onCreate runs initData first to fix the week bounds, today's index and today's records,
 * then initViews builds each section and fills it from those records, then setupCalendar and
 * setupListeners wire the grid and the week arrows. Every day change goes through loadDay, which
 * refetches the four DayRecord fields and calls each meal's refresh method. The adapters read
 * those shared fields directly in getCount, choosing the meal by their mode number.
 */
package com.taltalia.everyday;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.data.DayRecord;
import com.taltalia.data.DietFoodEntry;
import com.taltalia.data.DietPhoto;
import com.taltalia.data.DietUploader;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.bitmap.BitmapCache;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;

import java.util.ArrayList;

/**
 * The four meal records, the week bounds and selectedDayIndex are the shared state. All views and
 * adapters read them, and only initData, loadRecords and the click handlers write them.
 */
public class FoodRecordActivity extends CommonActionBarFragmentActivity {

	//UI views
	private RelativeLayout previousWeekButton;
	private TextView dateText;
	private RelativeLayout nextWeekButton;
	private GridView calendarGrid;
	private LinearLayout mealContainer;
	private ScrollView scrollView;
	
	//meal section views
	private LinearLayout breakfastSection;
	private LinearLayout lunchSection;
	private LinearLayout dinnerSection;
	private LinearLayout snackSection;

	// food item views
	private ListView breakfastFoodList;
	private ListView breakfastPhotoList;
	private ListView lunchFoodList;
	private ListView lunchPhotoList;
	private ListView snackFoodList;
	private ListView snackPhotoList;
	private ListView dinnerFoodList;
	private ListView dinnerPhotoList;

	//Calorie view
	private TextView breakfastCaloriesView;
	private TextView lunchCaloriesView;
	private TextView snackCaloriesView;
	private TextView dinnerCaloriesView;

	//food records for different meals
	private DayRecord breakfastRecord;
	private DayRecord lunchRecord;
	private DayRecord snackRecord;
	private DayRecord dinnerRecord;
	//selected day index in the shown week (0-6)
	private int selectedDayIndex;
	/**
	 * weekStartTime is the start of the shown week in milliseconds; weekEndTime is kept at
	 * weekStartTime plus 168 hours (604,800,000 ms), so the pair moves together in whole weeks.
	 */
	private long weekStartTime;
	private long weekEndTime;


	/**
	 * One IntakeAdapter and one PhotoAdapter per meal; each pair learns its meal through setMode
	 * in the matching refresh method, not at construction.
	 */
	private DateAdapter calendarAdapter;
	private IntakeAdapter breakfastAdapter;
	private PhotoAdapter breakfastPhotoAdapter;
	private IntakeAdapter lunchAdapter;
	private PhotoAdapter lunchPhotoAdapter;
	private IntakeAdapter snackAdapter;
	private PhotoAdapter snackPhotoAdapter;
	private IntakeAdapter dinnerAdapter;
	private PhotoAdapter dinnerPhotoAdapter;

	/**
	 * Lists the photos of one meal record. getCount rebuilds photos and date from the record
	 * chosen by mode, so getView works on the list that the last getCount call stored.
	 */
	private class PhotoAdapter extends BaseAdapter {
		ArrayList<DietPhoto> photos;
		/**
		 * Timestamp of the shown meal record, passed to the photo detail page; it keeps its last
		 * value when the record is null.
		 */
		Long date;
		int mode ;							//1:breakfast, 2:lunch, 3:dinner, 4:snack

		void setMode(int mode) {
			this.mode = mode;
		}

		@Override
		public int getCount() {
			int total = 0;
			// Reset to an empty list so a missing record, or a mode outside 1 to 4, gives a count
			// of 0 instead of the previous day's photos.
			photos = new ArrayList<DietPhoto>();
			switch (mode) {
			case 1:
				if (breakfastRecord != null) {
					photos = breakfastRecord.getPhotos();
					date = breakfastRecord.getTimestamp();
				} else {
					//we have no any breakfast record on this day
					break;
				}
				// An empty photo list leaves total at 0, the same result as a missing record.
				if (photos.size() != 0) {
					total = photos.size();
				}
				break;
			case 2:
				if (lunchRecord != null) {
					photos = lunchRecord.getPhotos();
					date = lunchRecord.getTimestamp();
				} else {
					//we have no any lunch record on this day
					break;
				}
				if (photos.size() != 0) {
					total = photos.size();
				}
				break;
			case 3:
				if (dinnerRecord != null) {
					photos = dinnerRecord.getPhotos();
					date = dinnerRecord.getTimestamp();
				} else {
					//we have no any dinner record on this day
					break;
				}
				if (photos.size() != 0) {
					total = photos.size();
				}
				break;
			case 4:
				if (snackRecord != null) {
					photos = snackRecord.getPhotos();
					date = snackRecord.getTimestamp();
				} else {
					//we have no any snack record on this day
					break;
				}
				if (photos.size() != 0) {
					total = photos.size();
				}
				break;
			}
			return total;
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
			PhotoViewHolder holder;
			//get every date photo record
			final DietPhoto photo = photos.get(position);
			// Rows are recycled: only a new row is inflated and given a holder in its tag, and a
			// reused row takes its holder back from the tag.
			if (convertView == null) {
				holder = new PhotoViewHolder();
				convertView = View.inflate(getBaseContext(), R.layout.item_breakfast_photo_lv, null);
				holder.photoView = (ImageView) convertView.findViewById(R.id.iv_breakfast_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (PhotoViewHolder) convertView.getTag();
			}
			BitmapCache.getInstance().displayImageDefault(photo.getImagePath(), photo.getImageUri(), getBaseContext(), holder.photoView);

			// The listener is replaced on every bind, so a recycled row opens the photo it shows
			// now, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//go to diet detail page
					Intent intent = new Intent(getBaseContext(), DietPhotoDetail.class);
					intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_PATH, photo.getImagePath());
					intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_URI, photo.getImageUri());
					intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TIMESTAMP, date);
					// mode goes out as the meal type, using the same numbers as loadRecords (1
					// breakfast, 2 lunch, 3 dinner, 4 snack).
					intent.putExtra(DietPhotoDetail.EXTRA_IMAGE_TID, mode);
					intent.putExtra("image_type", 1);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	class PhotoViewHolder {
		ImageView photoView;
	}

	/**
	 * Lists the food entries of one meal record. Like PhotoAdapter, getCount reloads items from
	 * the record picked by mode, and getView reads that list.
	 */
	private class IntakeAdapter extends BaseAdapter {
		ArrayList<DietFoodEntry> items;
		int mode ;							//1:breakfast, 2:lunch, 3:dinner, 4:snack

		void setMode(int mode) {
			this.mode = mode;
		}

		@Override
		public int getCount() {
			int total = 0;
			// Fresh empty list so a missing record yields no rows.
			items = new ArrayList<DietFoodEntry>();
			switch (mode) {
			case 1:
				if (breakfastRecord != null) {
					items = breakfastRecord.getFoods();
				} else {
					//we have no any breakfast record on this day
					break;
				}
				if (items.size() != 0) {
					total = items.size();
				}
				break;
			case 2:
				if (lunchRecord != null) {
					items = lunchRecord.getFoods();
				} else {
					//we have no any lunch record on this day
					break;
				}
				if (items.size() != 0) {
					total = items.size();
				}
				break;
			case 3:
				if (dinnerRecord != null) {
					items = dinnerRecord.getFoods();
				} else {
					//we have no any dinner record on this day
					break;
				}
				if (items.size() != 0) {
					total = items.size();
				}
				break;
			case 4:
				if (snackRecord != null) {
					items = snackRecord.getFoods();
				} else {
					//we have no any snack record on this day
					break;
				}
				if (items.size() != 0) {
					total = items.size();
				}
				break;

			}
			return total;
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
			ItemViewHolder holder;
			DietFoodEntry item = items.get(position);
			// The amount becomes the prefix of the text shown with the unit.
			String amount = Integer.toString(item.getCount());

			Context context = getBaseContext();
			String name = item.getName(context);
			int value = item.getCalories(context);
			// Falls back to "g" when the entry has no unit or an empty one, then puts the amount
			// in front: a count of 150 with no unit shows "150g", and a count of 2 with unit
			// "cups" shows "2cups".
			String unit = "";
			if (item.getUnit(context) != null && !item.getUnit(context).isEmpty()) {
				unit = item.getUnit(context);
			} else {
				unit = "g";
			}
			unit = amount + unit;

			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = View.inflate(getBaseContext(), R.layout.item_breakfast_lv, null);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_breakfast_item_name);
				holder.valueText = (TextView) convertView.findViewById(R.id.tv_breakfast_item_value);
				holder.unitText = (TextView) convertView.findViewById(R.id.tv_breakfast_item_unit_count);
				// The right arrow is hidden in every row of this list.
				convertView.findViewById(R.id.iv_arrow_right).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			holder.nameText.setText(name);
			// valueText gets the amount-and-unit text, and unitText gets the calorie text
			// formatted through the food_calories string resource.
			holder.valueText.setText(unit);
			String caloriesText = String.format(getResources().getString(R.string.food_calories), Integer.toString(value));
			holder.unitText.setText(caloriesText);

			return convertView;
		}
	}

	class ItemViewHolder {
		TextView nameText;
		TextView valueText;
		TextView unitText;
	}

	/**
	 * Draws the seven days of the shown week. Cells are inflated fresh on each call, so a
	 * highlight from an earlier selection never carries over to another cell.
	 */
	private class DateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 7;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = View.inflate(getBaseContext(), R.layout.item_my_coach_date_gv, null);
			TextView dateText = (TextView) view.findViewById(R.id.tv_my_coach_date);
			dateText.setTextColor(CommonUtils.getColor(R.color.black, getBaseContext()));
			ImageView imageView = (ImageView) view.findViewById(R.id.my_coach_record_wed_one_circle);
			// A cell's day is weekStartTime plus position whole days. For position 3 that is 3 ×
			// 86,400,000 = 259,200,000 ms later, and the largest, position 6 at 518,400,000, still
			// fits in int.
			dateText.setText(CommonUtils.formatDay(weekStartTime + 24 * 3600 * 1000 * position));

			// Only the selected cell gets the highlighted background and white text; the others
			// keep black text.
			if (selectedDayIndex == position) {
				imageView.setImageResource(R.drawable.free_try_button_background_selector);
				dateText.setTextColor(CommonUtils.getColor(R.color.white, getBaseContext()));
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the index, redraws the grid so the highlight moves, then loads that
					// day's records and refreshes all four meals.
					selectedDayIndex = position;
					calendarAdapter.notifyDataSetChanged();
					loadDay(position);
				}
			});
			return view;
		}
	}

	/**
	 * Needs setContentView done and the four records loaded first, since each init method below
	 * refreshes its section from them right away. Sections are added to mealContainer in call
	 * order, so the screen shows breakfast, lunch, snack, dinner.
	 */
	private void initViews() {
		previousWeekButton = (RelativeLayout) findViewById(R.id.rl_left_food_record_date);
		dateText = (TextView) findViewById(R.id.tv_food_record_dates);
		nextWeekButton = (RelativeLayout) findViewById(R.id.rl_right_food_record_date);
		calendarGrid = (GridView) findViewById(R.id.gv_food_record_calendar);
		mealContainer = (LinearLayout) findViewById(R.id.food_record_detail_item_area);
		scrollView = (ScrollView) findViewById(R.id.sv_food_record_content);
		scrollView.smoothScrollTo(0,0);
		
		// init breakfast view
		initBreakfast();
		// init lunch view
		initLunch();
		// initSnack view
		initSnack();
		// init dinner view
		initDinner();
	}
	
	/**
	 * Fetches all four meal records for the current user and one day start. The meal type numbers
	 * match the adapter modes (1 breakfast, 2 lunch, 3 dinner, 4 snack), which is why snack is 4
	 * though it is loaded third. Every reader treats a null record as an empty meal.
	 */
	private void loadRecords(Long dateTime) {
		int uid = ActivityHelper.getInstance(getBaseContext(), null).getUser(getBaseContext()).getId();
		breakfastRecord = DietUploader.getInstance().getDayRecord(uid, 1, dateTime, getBaseContext());
		lunchRecord = DietUploader.getInstance().getDayRecord(uid, 2, dateTime, getBaseContext());
		snackRecord = DietUploader.getInstance().getDayRecord(uid, 4, dateTime, getBaseContext());
		dinnerRecord = DietUploader.getInstance().getDayRecord(uid, 3, dateTime, getBaseContext());
	}

	private void initData() {
		//load data
		weekStartTime = CommonUtils.getWeekStartMillis();
		// 1000 × 60 × 60 × 168 is one week, 604,800,000 ms.
		weekEndTime = weekStartTime + 1000 * 60 * 60 * 168;
		// Today's index is the number of whole days between the week start and today's start; if
		// today starts two days after the week start, the index is 2.
		selectedDayIndex = (int) ((CommonUtils.getTodayStartMillis() - CommonUtils.getWeekStartMillis())/(1000*60*60*24));
		loadRecords(CommonUtils.getTodayStartMillis());
	}

	/**
	 * Needs initViews to have run, since it uses dateText and calendarGrid; the heading shows the
	 * year and month of the week's first day.
	 */
	private void setupCalendar() {
		dateText.setText(CommonUtils.formatYearMonth(weekStartTime));
		calendarAdapter = new DateAdapter();
		calendarGrid.setAdapter(calendarAdapter);
	}

	private void setupListeners() {
		previousWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show last week data
				if (weekStartTime > CommonUtils.getWeekStartMillis() - 1000L * 60 * 60 * 168 * 10) {
					// only can get 10 weeks record
					weekStartTime = weekStartTime - 1000 * 60 * 60 * 168;
					weekEndTime = weekStartTime + 1000 * 60 * 60 * 168;
					// A week reached backwards opens on its last day, index 6.
					selectedDayIndex = 6;
					calendarAdapter.notifyDataSetChanged();
					loadDay(selectedDayIndex);
					dateText.setText(CommonUtils.formatYearMonth(weekStartTime));
				}
			}
		});

		nextWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show next week data
				if (weekEndTime < CommonUtils.getWeekStartMillis() + 1000 * 60 * 60 * 168) {
					weekStartTime = weekStartTime + 1000 * 60 * 60 * 168;
					weekEndTime = weekStartTime + 1000 * 60 * 60 * 168;
					selectedDayIndex = 0;
					// Arriving at the current week selects today instead of the first day,
					// matching what initData chose at start.
					if (weekStartTime == CommonUtils.getWeekStartMillis()) {
						//get current week record
						selectedDayIndex = (int) ((CommonUtils.getTodayStartMillis() - CommonUtils.getWeekStartMillis())/(1000*60*60*24));
					}
					calendarAdapter.notifyDataSetChanged();
					loadDay(selectedDayIndex);
					dateText.setText(CommonUtils.formatYearMonth(weekStartTime));
				}
			}
		});
	}

	/**
	 * Breakfast keeps the shared meal layout's own icon and title. The other init methods inflate
	 * the same layout and only swap icon, title and color.
	 */
	private void initBreakfast() {
		breakfastSection = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
		//init food list view
		breakfastFoodList = (ListView) breakfastSection.findViewById(R.id.lv_breakfast_food);
		//init food photo list view
		breakfastPhotoList = (ListView) breakfastSection.findViewById(R.id.lv_breakfast_food_photo);
		//init calories view
		breakfastCaloriesView = (TextView) breakfastSection.findViewById(R.id.tv_breakfast_calories);
		//create adapters
		breakfastAdapter = new IntakeAdapter();
		breakfastFoodList.setAdapter(breakfastAdapter);
		breakfastPhotoAdapter = new PhotoAdapter();
		breakfastPhotoList.setAdapter(breakfastPhotoAdapter);

		//add breakfast layout to UI
		mealContainer.addView(breakfastSection);
		//load the data related to breakfast layout
		refreshBreakfast();
	}
	
	/**
	 * Sums the calories of every food entry in the record (0 when there is none), sets both
	 * adapters to mode 1 and notifies them, sizes both lists, then sets visibility. Each meal
	 * repeats these steps with its own mode.
	 */
	private void refreshBreakfast() {
		int breakfastCalories = 0;
		//handle calories
		if (breakfastRecord != null) {
			if (breakfastRecord.getFoods().size() > 0) {
				for (DietFoodEntry f : breakfastRecord.getFoods()) {
					breakfastCalories = f.getCalories(getBaseContext()) + breakfastCalories;
				}
			}
		}
		String value = Integer.toString(breakfastCalories);
		breakfastCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), value));
		
		//handle food items and photos
		breakfastAdapter.setMode(1);
		breakfastAdapter.notifyDataSetChanged();
		breakfastPhotoAdapter.setMode(1);
		breakfastPhotoAdapter.notifyDataSetChanged();
		
		//refresh items view 
		CommonUtils.setListViewHeightByChildren(breakfastFoodList);
		// Runs after the notifications so the sizing sees the new day's adapter contents.
		CommonUtils.setListViewHeightByChildren(breakfastPhotoList);
		setBreakfastVisibility(View.VISIBLE);
	}

	/**
	 * Each divider is reset to GONE first and shown only if its list has data, so line3 stays
	 * hidden for a day without photos even after a day that had some. The refresh methods always
	 * pass VISIBLE.
	 */
	private void setBreakfastVisibility(int behavior) {
		breakfastSection.findViewById(R.id.line2).setVisibility(View.GONE);
		if (breakfastRecord != null && breakfastRecord.getFoods().size() > 0) {
			breakfastSection.findViewById(R.id.line2).setVisibility(behavior);
		}
		breakfastSection.findViewById(R.id.line3).setVisibility(View.GONE);
		if (breakfastRecord != null && breakfastRecord.getPhotos().size() > 0) {
			breakfastSection.findViewById(R.id.line3).setVisibility(behavior);
		}
		
		breakfastFoodList.setVisibility(behavior);
		breakfastPhotoList.setVisibility(behavior);
	}
	

	/**
	 * Same structure as initBreakfast with the lunch icon, title and color; refreshLunch sets mode
	 * 2.
	 */
	private void initLunch() {
		lunchSection = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
		//set lunch icon and name
		((ImageView)lunchSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_lunch);
		((TextView)lunchSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.lunch_intake);
		((TextView)lunchSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.main_color_yellow, getBaseContext()));
		//init food list view
		lunchFoodList = (ListView) lunchSection.findViewById(R.id.lv_breakfast_food);
		//init food photo list view
		lunchPhotoList = (ListView) lunchSection.findViewById(R.id.lv_breakfast_food_photo);
		//init calories view
		lunchCaloriesView = (TextView) lunchSection.findViewById(R.id.tv_breakfast_calories);
		//create adapters
		lunchAdapter = new IntakeAdapter();
		lunchFoodList.setAdapter(lunchAdapter);
		lunchPhotoAdapter = new PhotoAdapter();
		lunchPhotoList.setAdapter(lunchPhotoAdapter);

		mealContainer.addView(lunchSection);
		//load the data related to lunch layout
		refreshLunch();
	}
	

	private void refreshLunch() {
		int lunchCalories = 0;
		//handle calories
		if (lunchRecord != null) {
			if (lunchRecord.getFoods().size() > 0) {
				//have meal food data
				for (DietFoodEntry f : lunchRecord.getFoods()) {
					lunchCalories = f.getCalories(getBaseContext()) + lunchCalories;
				}
			}
		}
		String value = Integer.toString(lunchCalories);
		lunchCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), value));
		
		//handle food items and photos
		lunchAdapter.setMode(2);
		lunchAdapter.notifyDataSetChanged();
		lunchPhotoAdapter.setMode(2);
		lunchPhotoAdapter.notifyDataSetChanged();
		//refresh items view 
		CommonUtils.setListViewHeightByChildren(lunchFoodList);
		CommonUtils.setListViewHeightByChildren(lunchPhotoList);
		setLunchVisibility(View.VISIBLE);
	}

	private void setLunchVisibility(int behavior) {
		lunchSection.findViewById(R.id.line2).setVisibility(View.GONE);
		if (lunchRecord != null && lunchRecord.getFoods().size() > 0) {
			lunchSection.findViewById(R.id.line2).setVisibility(behavior);
		}
		lunchSection.findViewById(R.id.line3).setVisibility(View.GONE);
		if (lunchRecord != null && lunchRecord.getPhotos().size() > 0) {
			lunchSection.findViewById(R.id.line3).setVisibility(behavior);
		}
		lunchFoodList.setVisibility(behavior);
		lunchPhotoList.setVisibility(behavior);
	}
	
	/**
	 * Same structure as initBreakfast with the dinner icon, title and color; refreshDinner sets
	 * mode 3.
	 */
	private void initDinner() {
		dinnerSection = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
		//set dinner icon and name
		((ImageView)dinnerSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_dinner);
		((TextView)dinnerSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.dinner_intake);
		((TextView)dinnerSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.per_day_step_count, getBaseContext()));
		//init food list view
		dinnerFoodList = (ListView) dinnerSection.findViewById(R.id.lv_breakfast_food);
		//init food photo list view
		dinnerPhotoList = (ListView) dinnerSection.findViewById(R.id.lv_breakfast_food_photo);
		//init calories view
		dinnerCaloriesView = (TextView) dinnerSection.findViewById(R.id.tv_breakfast_calories);
		//create adapters
		dinnerAdapter = new IntakeAdapter();
		dinnerFoodList.setAdapter(dinnerAdapter);
		dinnerPhotoAdapter = new PhotoAdapter();
		dinnerPhotoList.setAdapter(dinnerPhotoAdapter);

		mealContainer.addView(dinnerSection);
		//load the data related to dinner layout
		refreshDinner();
	}

	private void refreshDinner() {
		int dinnerCalories = 0;
		//handle calories
		if (dinnerRecord != null) {
			if (dinnerRecord.getFoods().size() > 0) {
				//have meal food data
				for (DietFoodEntry f : dinnerRecord.getFoods()) {
					dinnerCalories = f.getCalories(getBaseContext()) + dinnerCalories;
				}
			}
		}
		String value = Integer.toString(dinnerCalories);
		dinnerCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), value));
		
		//handle food items and photos
		dinnerAdapter.setMode(3);
		dinnerAdapter.notifyDataSetChanged();
		dinnerPhotoAdapter.setMode(3);
		dinnerPhotoAdapter.notifyDataSetChanged();
		
		//refresh items view 
		CommonUtils.setListViewHeightByChildren(dinnerFoodList);
		CommonUtils.setListViewHeightByChildren(dinnerPhotoList);
		setDinnerVisibility(View.VISIBLE);
	}

	private void setDinnerVisibility(int behavior) {
		dinnerSection.findViewById(R.id.line2).setVisibility(View.GONE);
		if (dinnerRecord != null && dinnerRecord.getFoods().size() > 0) {
			dinnerSection.findViewById(R.id.line2).setVisibility(behavior);
		}
		dinnerSection.findViewById(R.id.line3).setVisibility(View.GONE);
		if (dinnerRecord != null && dinnerRecord.getPhotos().size() > 0) {
			dinnerSection.findViewById(R.id.line3).setVisibility(behavior);
		}
		dinnerFoodList.setVisibility(behavior);
		dinnerPhotoList.setVisibility(behavior);
	}

	/**
	 * Same structure as initBreakfast with the snack icon, title and color; refreshSnack sets mode
	 * 4.
	 */
	private void initSnack() {
		snackSection = (LinearLayout) ViewGroup.inflate(getBaseContext(), R.layout.child_view_food_record, null);
		//set snack icon and name
		((ImageView)snackSection.findViewById(R.id.iv_breakfast_icon)).setImageResource(R.mipmap.icon_snack);
		((TextView)snackSection.findViewById(R.id.tv_breakfast_name)).setText(R.string.add_food_intake);
		((TextView)snackSection.findViewById(R.id.tv_breakfast_name)).setTextColor(CommonUtils.getColor(R.color.per_day_water_count, getBaseContext()));
		//init food list view
		snackFoodList = (ListView) snackSection.findViewById(R.id.lv_breakfast_food);
		//init food photo list view
		snackPhotoList = (ListView) snackSection.findViewById(R.id.lv_breakfast_food_photo);
		//init calories view
		snackCaloriesView = (TextView) snackSection.findViewById(R.id.tv_breakfast_calories);
		//create adapters
		snackAdapter = new IntakeAdapter();
		snackFoodList.setAdapter(snackAdapter);
		snackPhotoAdapter = new PhotoAdapter();
		snackPhotoList.setAdapter(snackPhotoAdapter);

		//add snack layout to UI
		mealContainer.addView(snackSection);
		//load the data related to snack layout
		refreshSnack();
	}
	
	/**
	 * dayIndex runs from 0 to 6. 86400000L times the index gives the day start, so index 6 is
	 * 518,400,000 ms after the week start.
	 */
	private void loadDay(int dayIndex) {
		Long dateTime = weekStartTime + 86400000L * dayIndex;
		loadRecords(dateTime);
		refreshBreakfast();
		refreshLunch();
		refreshSnack();
		refreshDinner();
	}
	
	/**
	 * Mode 4 ties both snack adapters to snackRecord; the steps otherwise match refreshBreakfast.
	 */
	private void refreshSnack() {
		int snackCalories = 0;
		//handle calories
		if (snackRecord != null) {
			if (snackRecord.getFoods().size() > 0) {
				//have meal food data
				for (DietFoodEntry f : snackRecord.getFoods()) {
					snackCalories = f.getCalories(getBaseContext()) + snackCalories;
				}
			}
		}
		String value = Integer.toString(snackCalories);
		snackCaloriesView.setText(String.format(getResources().getString(R.string.food_calories), value));
		
		//handle food items and photos
		snackAdapter.setMode(4);
		snackAdapter.notifyDataSetChanged();
		snackPhotoAdapter.setMode(4);
		snackPhotoAdapter.notifyDataSetChanged();
		
		//refresh items view 
		CommonUtils.setListViewHeightByChildren(snackFoodList);
		CommonUtils.setListViewHeightByChildren(snackPhotoList);
		setSnackVisibility(View.VISIBLE);
	}
	
  /**
   * Same rule as the other meals: line2 follows the food list and line3 follows the photo list.
   */
  private void setSnackVisibility(int behavior) {
	snackSection.findViewById(R.id.line2).setVisibility(View.GONE);
	if (snackRecord != null && snackRecord.getFoods().size() > 0) {
		snackSection.findViewById(R.id.line2).setVisibility(behavior);
	}
	snackSection.findViewById(R.id.line3).setVisibility(View.GONE);
	if (snackRecord != null && snackRecord.getPhotos().size() > 0) {
		snackSection.findViewById(R.id.line3).setVisibility(behavior);
	}
	snackFoodList.setVisibility(behavior);
	snackPhotoList.setVisibility(behavior);
}

/**
 * The order matters. initData sets the records and indices that initViews reads while filling the
 * sections, and setupCalendar and setupListeners need the views that initViews finds.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_food_record);
	setTitleText(getString(R.string.food_record));
	
	//load data
	initData();
	//init views
	initViews();
	//set up calendar
	setupCalendar();
	//set up listeners
	setupListeners();
}
}
