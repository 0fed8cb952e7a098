/*
 * Shows today's water intake and a week of daily totals, and lets the user add 200 ml steps or
 * reset today to zero. onCreate looks up the views, loads today's record and the current week's
 * records, draws the day bars, fills the today panel and week grid, then attaches click handlers.
 * The week on screen spans viewStart to viewEnd; the arrows move it by whole weeks between ten
 * weeks back and the current week, reloading records and bars. The add and reset taps change
 * amount and todayWater together, send the day total to WaterRepository and redraw at once.
 */
package com.taltalia.everyday;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.data.ApiError;
import com.taltalia.data.WaterRecord;
import com.taltalia.data.WaterRepository;
import com.taltalia.data.CancelBookingCallback;
import com.taltalia.everyday.bitmap.ActivityHelper;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * 喝水（详情）
 */
public class WaterActivity extends CommonActionBarFragmentActivity {

    /**
     * Set once in initData and not changed afterwards; it is the upper bound of week navigation
     * and the base of the lower bound.
     */
    private long currentWeekStart;
    /**
     * Seven days after currentWeekStart; it only seeds viewEnd.
     */
    private long currentWeekEnd;

    private RelativeLayout totalAmountArea;
    private TextView totalAmountNumber;
    private RelativeLayout leftWaterArea;
    private TextView monthText;
    private RelativeLayout rightWaterArea;
    private ImageView addWaterButton;
    private ImageView amountIndicator;
    private ImageView cupImage1;
    private ImageView cupImage2;
    private ImageView cupImage3;
    private ImageView cupImage4;
    private TextView waterLabel1;
    private TextView waterLabel2;
    private TextView waterLabel3;
    private TextView waterLabel4;
    private GridView weekDateGrid;
    private Button resetButton;
    private WaterRecord todayWater;
    /**
     * Today's total in ml as edited by the add and reset buttons; kept equal to todayWater's value
     * after each tap.
     */
    private int amount;
    private WeekDayAdapter adapter;
    /**
     * Records of the week on screen, sorted by timestamp; for the current week the handlers treat
     * its last entry as today's record.
     */
    private ArrayList<WaterRecord> waterRecords;
    /**
     * Start and end of the week on screen; both move by exactly seven days together, so viewEnd
     * stays viewStart plus one week.
     */
    private long viewStart;
    private long viewEnd;

    private View sunBar;
    private View monBar;
    private View tueBar;
    private View wedBar;
    private View thrBar;
    private View friBar;
    private View satBar;

    private void initViews() {
        setTitle(R.string.water_detail);
        setBackText(R.string.per_day);

        totalAmountArea = (RelativeLayout) findViewById(R.id.water_total_amount_area);
        totalAmountNumber = (TextView) findViewById(R.id.water_total_amount_number);
        leftWaterArea = (RelativeLayout) findViewById(R.id.rl_left_water);
        monthText = (TextView) findViewById(R.id.tv_water_month);
        rightWaterArea = (RelativeLayout) findViewById(R.id.rl_right_water);
        addWaterButton = (ImageView) findViewById(R.id.iv_add_water);
        amountIndicator = (ImageView) findViewById(R.id.water_amount_indicator_position);
        cupImage1 = (ImageView) findViewById(R.id.iv_image_water_1);
        cupImage2 = (ImageView) findViewById(R.id.iv_image_water_2);
        cupImage3 = (ImageView) findViewById(R.id.iv_image_water_3);
        cupImage4 = (ImageView) findViewById(R.id.iv_image_water_4);
        waterLabel1 = (TextView) findViewById(R.id.tv_water_1);
        waterLabel2 = (TextView) findViewById(R.id.tv_water_2);
        waterLabel3 = (TextView) findViewById(R.id.tv_water_3);
        waterLabel4 = (TextView) findViewById(R.id.tv_water_4);
        weekDateGrid = (GridView) findViewById(R.id.gv_water_date);
        resetButton = (Button) findViewById(R.id.btn_reset_water);
        sunBar = findViewById(R.id.bar_sun);
        monBar = findViewById(R.id.bar_mon);
        tueBar = findViewById(R.id.bar_tue);
        wedBar = findViewById(R.id.bar_wed);
        thrBar = findViewById(R.id.bar_thr);
        friBar = findViewById(R.id.bar_fri);
        satBar = findViewById(R.id.bar_sat);
    }

    /**
     * 更新饮水情况-每日饮水量柱状图
     *
     * @param i   传入记录列表的下标
     * @param bar 根据喝水情况配置相应颜色
     */
    private void updateCupBar(int i, View bar) {
        // Edits the bar's existing layout params in place and applies them at the end so the new
        // height takes effect.
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        int amount = waterRecords.get(i).getValue();
        if (amount == 0) {
            params.height = 0;
        } else {
            // Height is 14 dp for each 200 ml: 1000 ml gives 1000 × 14 dp / 200 = 70 dp, with the
            // dp value converted to pixels before the division.
            params.height = (int) (amount * CommonUtils.dipToPixels(14f, this.getBaseContext()) / 200);
        }

        // Bands are 1–400, 401–800, 801–1200 and above 1200 ml, with the last two branches
        // choosing the same color; a zero amount skips the first band and takes the second color,
        // but its height is zero.
        if (amount > 0 && amount <= 400) {
            bar.setBackgroundColor(CommonUtils.getColor(R.color.water_nearly_no_color, this.getBaseContext()));
        } else if (amount <= 800) {
            bar.setBackgroundColor(CommonUtils.getColor(R.color.water_not_enough_color, this.getBaseContext()));
        } else if (amount <= 1200) {
            bar.setBackgroundColor(CommonUtils.getColor(R.color.water_about_enough_color, this.getBaseContext()));
        } else if (amount <= 1600) {
            bar.setBackgroundColor(CommonUtils.getColor(R.color.water_enough_color, this.getBaseContext()));
        } else {
            bar.setBackgroundColor(CommonUtils.getColor(R.color.water_enough_color, this.getBaseContext()));
        }

        bar.setLayoutParams(params);
    }

    /**
     * 记录按日期排序
     *
     * @param records 记录列表
     */
    private void sortRecords(ArrayList<WaterRecord> records) {
        if (records != null) {
            // Orders records by timestamp ascending, comparing whole seconds.
            Collections.sort(records, new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    WaterRecord record1 = (WaterRecord) lhs;
                    WaterRecord record2 = (WaterRecord) rhs;

                    // Returns the difference in seconds, so records within the same second compare
                    // as equal.
                    return (int) (record1.getTimestamp() / 1000 - record2.getTimestamp() / 1000);
                }

            });
        }
    }

    /**
     * Sets the week bounds, loads today's record and the viewed week's records, and redraws the
     * bars; refreshToday later reads the todayWater set here, so it must run after this.
     */
    private void initData() {
        // currentWeekStart holds the start of the current week from getWeekStartMillis. Every
        // "current week" check below compares viewStart with it.
        currentWeekStart = CommonUtils.getWeekStartMillis();
        // One week in milliseconds is 604,800,000, which fits in an int, so this int product does
        // not overflow.
        currentWeekEnd = currentWeekStart + 1000 * 60 * 60 * 24 * 7;
        // Viewing begins at the current week.
        viewStart = currentWeekStart;
        viewEnd = currentWeekEnd;

        // 1.显示今日总饮水量
        loadTodayRecord();

        // 2.显示一周各天饮水记录
        loadRecords();

        // 3.更新各天Bar视图
        updateBars();
    }

    private void refreshToday() {
        // today_water_amount is a format string whose placeholder receives today's total as text.
        totalAmountNumber.setText(String.format(getResources().getString(R.string.today_water_amount), Integer.toString(todayWater.getValue())));
        // The month label follows the current week's start here; the arrow handlers later switch
        // it to viewStart.
        monthText.setText(CommonUtils.formatYearMonth(currentWeekStart));
        // amount starts from the stored total so the add button continues counting from it.
        amount = todayWater.getValue();
        showCups(amount);
        updateIndicator();

        // The adapter must exist before bindListeners runs, because the arrow handlers call
        // notifyDataSetChanged on it.
        adapter = new WeekDayAdapter();
        weekDateGrid.setAdapter(adapter);
    }

    private void bindListeners() {
        if (totalAmountArea != null) {
            totalAmountArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the tapped area's selected state and shows the detail area inside it
                    // only while selected.
                    boolean isSelected = !v.isSelected();
                    v.setSelected(isSelected);

                    View view = v.findViewById(R.id.water_amount_detail_area);
                    if (view != null) {
                        view.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                    }
                }
            });

        }

        leftWaterArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("[WaterActivity:]", "onClick: ");
                // 6,048,000,000 ms is ten weeks, so stepping back stops once viewStart reaches ten
                // weeks before the current week; after ten taps the check fails.
                long earliestStart = currentWeekStart - 6048000000L;
                if (viewStart > earliestStart) {
                    // 上一周
                    viewStart -= 1000 * 60 * 60 * 24 * 7;
                    viewEnd -= 1000 * 60 * 60 * 24 * 7;
                    monthText.setText(CommonUtils.formatYearMonth(viewStart));
                    // Reload before redraw: updateBars reads the freshly loaded waterRecords, and
                    // the adapter then redraws the dates from the new viewStart.
                    loadRecords();
                    updateBars();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        rightWaterArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moving forward stops at the current week, so viewStart never passes currentWeekStart.
                if (viewStart < currentWeekStart) {
                    // 下一周
                    viewStart += 1000 * 60 * 60 * 24 * 7;
                    viewEnd += 1000 * 60 * 60 * 24 * 7;
                    monthText.setText(CommonUtils.formatYearMonth(viewStart));
                    loadRecords();
                    updateBars();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 更新Repository
                WaterRepository.getInstance().addWater(ActivityHelper
                        .getInstance(getBaseContext(), null)
                        .getUser(getBaseContext())
                        .getId(), 0, getBaseContext(), new CancelBookingCallback() {
                    @Override
                    public void onFailure(ApiError error) {
                        Log.d("[WaterActivity:]", "FailureHandler: rest water fail");
                        CommonUtils.showToast(getBaseContext(), R.string.str_err_network_failure);
                    }

                    @Override
                    public void onSuccess(String msg) {
                        Log.d("[WaterActivity:]", "SuccessHandler: reset water success");
                    }
                });

                // 重置为0
                amount = 0;
                todayWater.setValue(0);

                // 更新UI
                totalAmountNumber.setText(String.format(getResources().getString(R.string.today_water_amount), Integer.toString(todayWater.getValue())));
                updateIndicator();

                // Today's bar is only on screen while the current week is shown; its record is
                // taken as the last entry of waterRecords.
                if (viewStart == currentWeekStart) {
                    waterRecords.get(waterRecords.size() - 1).setValue(0);
                    updateBars();
                }

                showCups(todayWater.getValue());
            }
        });
        addWaterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Caps the total at 3000 ml, fifteen steps of 200; at the cap no request is sent
                // but the screen is still redrawn with the unchanged amount.
                if (amount < 200 * 15) {
                    // 更新数量
                    amount += 200;

                    // 更新Repository
                    WaterRepository.getInstance().addWater(ActivityHelper
                            .getInstance(getBaseContext(), null)
                            .getUser(getBaseContext())
                            .getId(), amount, getBaseContext(), new CancelBookingCallback() {
                        @Override
                        public void onFailure(ApiError error) {
                            Log.d("[WaterActivity:]", "FailureHandler: add water fail");
                            CommonUtils.showToast(getBaseContext(), R.string.str_err_network_failure);
                        }

                        @Override
                        public void onSuccess(String msg) {
                            Log.d("[WaterActivity:]", "SuccessHandler: add water success");
                        }
                    });
                }

                // 更新UI
                showCups(amount);
                // The screen updates without waiting for the repository callbacks; a failure is toasted.
                todayWater.setValue(amount);
                totalAmountNumber.setText(String.format(getResources().getString(R.string.today_water_amount), Integer.toString(todayWater.getValue())));
                updateIndicator();

                if (viewStart == currentWeekStart) {
                    // Keeps today's bar in step with the new total; records of another week on
                    // screen are left alone.
                    waterRecords.get(waterRecords.size() - 1).setValue(amount);
                    updateBars();
                }
            }
        });
    }

    /**
     * 加载今日饮水记录
     */
    private void loadTodayRecord() {
        // Reads the records for today's start; the first one, if any, is taken as today's,
        // otherwise a zero record stamped at today's start is built for the current user.
        ArrayList<WaterRecord> temp = WaterRepository.getInstance().getDayWaters(CommonUtils.getTodayStartMillis(), this.getBaseContext());
        int userId = ActivityHelper.getInstance(getBaseContext(), null)
                .getUser(getBaseContext())
                .getId();
        if (temp.size() == 0) {
            todayWater = new WaterRecord(userId, 0, CommonUtils.getTodayStartMillis());
        } else {
            todayWater = temp.get(0);
        }
    }

    /**
     * Four cup images show the total in 200 ml halves: 200 is one half cup, 400 one full cup, up
     * to 1600 as four full cups, and each label turns main_color once its cup holds any water.
     * Zero or less shows all cups empty, and any other positive value not listed, such as 300 or
     * 1800, takes the default of four full cups.
     */
    private void showCups(int amount) {
        if (amount <= 0) {
            cupImage1.setImageResource(R.mipmap.water_empty_cup);
            cupImage2.setImageResource(R.mipmap.water_empty_cup);
            cupImage3.setImageResource(R.mipmap.water_empty_cup);
            cupImage4.setImageResource(R.mipmap.water_empty_cup);

            waterLabel1.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
            waterLabel2.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
            waterLabel3.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
            waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
        } else {
            switch (amount) {
                case 200:
                    cupImage1.setImageResource(R.mipmap.water_half_cup);
                    cupImage2.setImageResource(R.mipmap.water_empty_cup);
                    cupImage3.setImageResource(R.mipmap.water_empty_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 400:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_empty_cup);
                    cupImage3.setImageResource(R.mipmap.water_empty_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 600:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_half_cup);
                    cupImage3.setImageResource(R.mipmap.water_empty_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 800:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_empty_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 1000:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_half_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 1200:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_full_cup);
                    cupImage4.setImageResource(R.mipmap.water_empty_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.water_empty_cup_color, this.getBaseContext()));
                    break;
                case 1400:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_full_cup);
                    cupImage4.setImageResource(R.mipmap.water_half_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    break;
                case 1600:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_full_cup);
                    cupImage4.setImageResource(R.mipmap.water_full_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    break;
                default:
                    cupImage1.setImageResource(R.mipmap.water_full_cup);
                    cupImage2.setImageResource(R.mipmap.water_full_cup);
                    cupImage3.setImageResource(R.mipmap.water_full_cup);
                    cupImage4.setImageResource(R.mipmap.water_full_cup);

                    waterLabel1.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel2.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel3.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    waterLabel4.setTextColor(CommonUtils.getColor(R.color.main_color, this.getBaseContext()));
                    break;
            }
        }

    }

    private void loadRecords() {
        // Replaced in both branches below; this empty list only stands until the repository
        // returns.
        waterRecords = new ArrayList<>();
        int userId = ActivityHelper.getInstance(getBaseContext(), null)
                .getUser(getBaseContext())
                .getId();

        if (viewStart == currentWeekStart) {
            // For the current week, a zero record stamped at today's start is added when the list
            // is empty or its last record carries another timestamp, giving the add and reset
            // handlers a today entry to edit.
            waterRecords = WaterRepository.getInstance().getDayWaters(currentWeekStart, getBaseContext());
            if (waterRecords.size() == 0) {
                waterRecords.add(new WaterRecord(userId, 0, CommonUtils.getTodayStartMillis()));
            } else {
                Long lastUploadTime = waterRecords.get(waterRecords.size() - 1).getTimestamp();
                String lastDateTime = CommonUtils.formatHourMinute(lastUploadTime);
                if (!Objects.equals(waterRecords.get(waterRecords.size() - 1).getTimestamp(), CommonUtils.getTodayStartMillis())) {
                    waterRecords.add(new WaterRecord(userId, 0, CommonUtils.getTodayStartMillis()));
                }
            }
        } else {
            // Past weeks come straight from the repository for the viewStart to viewEnd span, with
            // no added today entry.
            waterRecords = WaterRepository.getInstance().getWaterRecords(viewStart, viewEnd, getBaseContext());
        }
        // Sorting puts records in time order, which the handlers rely on when they treat the last
        // one as today.
        sortRecords(waterRecords);
    }

    /**
     * 更新饮水情况-每日饮水量
     */
    private void updateBars() {
        // Clears all seven bars first, so a day with no record stays at zero height and white;
        // each record then sets the bar for its weekday.
        if (waterRecords.size() > 0) {
            resetBars();
            for (int i = 0; i < waterRecords.size(); i++) {
                int day = dayOfWeek(waterRecords.get(i).getTimestamp());
                switch (day) {
                    case 0:
                        updateCupBar(i, sunBar);
                        break;

                    case 1:
                        updateCupBar(i, monBar);
                        break;

                    case 2:
                        updateCupBar(i, tueBar);
                        break;

                    case 3:
                        updateCupBar(i, wedBar);
                        break;

                    case 4:
                        updateCupBar(i, thrBar);
                        break;

                    case 5:
                        updateCupBar(i, friBar);
                        break;

                    case 6:
                        updateCupBar(i, satBar);
                        break;

                    default:
                        break;
                }
            }
        } else {
            resetBars();
        }
    }

    /**
     * 重置所有Bar的高度为0
     */
    private void resetBars() {
        // Sets height 0 and a white background on each of the seven bars.
        View []bars = {sunBar, monBar, tueBar, wedBar, thrBar, friBar, satBar};
        for (int i = 0; i < bars.length; i++) {
            ViewGroup.LayoutParams params = bars[i].getLayoutParams();
            params.height = 0;
            bars[i].setBackgroundColor(CommonUtils.getColor(R.color.white, this.getBaseContext()));
            bars[i].setLayoutParams(params);
        }
    }

    /**
     * 更新饮水量提示块
     */
    private void updateIndicator() {
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(amountIndicator.getLayoutParams());
        // The indicator runs over the screen width less 36 dp, starting 7 dp in, with the total
        // capped at 1600 ml. With a 1080 px screen at 3 px per dp, range is 972 px and left 21 px,
        // so 800 ml gives 800 × 972 / 1600 + 21 = 507 px.
        int range = (int) (CommonUtils.getScreenWidth(this) - CommonUtils.dipToPixels(36, this));
        int left = (int) CommonUtils.dipToPixels(7, this);
        int currentValue = todayWater.getValue() >= 1600 ? 1600 : todayWater.getValue();
        indicatorParams.setMarginStart(currentValue * range / 1600 + left);
        // The icon changes below 400, below 1200 and from 1200 ml on.
        if (todayWater.getValue() < 400) {
            amountIndicator.setImageResource(R.mipmap.body_detail_position_indicator_very_high);
        } else if (todayWater.getValue() < 1200) {
            amountIndicator.setImageResource(R.mipmap.body_detail_position_indicator_high);
        } else {
            amountIndicator.setImageResource(R.mipmap.body_detail_position_indicator_normal);
        }
        amountIndicator.setLayoutParams(indicatorParams);
    }

    /**
     * 计算日期在一周内是第几天（从周日算起）
     *
     * @param milliSeconds 绝对时间
     * @return 0 to 6表示周日到周六
     */
    public int dayOfWeek(Long milliSeconds) {
        // Takes the day before the given time so Calendar's DAY_OF_WEEK, 1 for Sunday to 7 for
        // Saturday, lines up with 0 for Sunday: a Monday steps back to Sunday and yields 1, while
        // a Sunday steps back to Saturday, whose 7 becomes 0.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds - 1000 * 60 * 60 * 24);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 7) {
            dayOfWeek = 0;
        }
        return dayOfWeek;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps 1 to 4 run in this order because each uses what the earlier ones set: views, then
        // data, then today's panel and the adapter, then listeners that use all of these.
        setContentView(R.layout.activity_water);

        // 1.初始化控件
        initViews();

        // 2.视图数据绑定
        initData();

        // 3.刷新今日的视图
        refreshToday();

        // 4.设置监听
        bindListeners();
    }

    /**
     * Fills the week grid with seven cells, one per day from viewStart; it holds no data of its
     * own, so notifyDataSetChanged after a week change redraws the dates from the new viewStart.
     */
    private class WeekDayAdapter extends BaseAdapter {

        /**
         * Resource ids of the weekday names, indexed by grid position 0 to 6.
         */
        private int []weekDayNames = {R.string.str_week_day_1, R.string.str_week_day_2, R.string.str_week_day_3, R.string.str_week_day_4,
                R.string.str_week_day_5, R.string.str_week_day_6, R.string.str_week_day_7};

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell shows the weekday name for its position and the day of viewStart plus that
            // many days; position times one day stays within int range up to position 6.
            View v = View.inflate(WaterActivity.this.getBaseContext(), R.layout.item_water_date_gv, null);
            TextView tv = (TextView) v.findViewById(R.id.item_water_date_tv);
            tv.setText(
                    String.format(getResources().getString(R.string.item_water_date),
                    getResources().getString(weekDayNames[position]),
                    CommonUtils.formatDay(viewStart + position * 1000 * 60 * 60 * 24)));
            return v;
        }

        @Override
        public Object getItem(int position) {
            // Grid items carry no objects or ids; only getView and getCount are used for display.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // The grid always has seven cells, one per weekday.
            return 7;
        }

    }

}
