/*
 * Rates a muscle percentage reading against a table keyed by age and sex, and turns it into the
 * strings and resource ids a body-report item shows. The constructor looks up the matching row
 * once with StandardEntry.find, and every display method then reads that row. Each method falls
 * back to dashes, the normal stage or the no-standard text when no row matched. The reading is
 * stored in tenths of a percent and is divided by ten before any comparison.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BodyMuscleRateItem implements BodyItem {
    /**
     * Reading in tenths of a percent, so 354 means 35.4%.
     */
    int value;
    int age;
    boolean male;
    /**
     * Row matching age and sex, or null when none does, for example for any age below 18 or above
     * 200.
     */
    StandardEntry standard;
    private static ArrayList<StandardEntry> standardTable;

    public BodyMuscleRateItem(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;

        standard = StandardEntry.find(getStandardTable(), age, male);
    }

    /**
     * Builds the table on the first call and reuses it afterwards. The rows cover ages 18 to 200
     * inclusive in three age bands, with one female and one male row for each band. Example: a
     * 45-year-old woman matches the 40–59 female row, whose limits are 24.1, 30.2 and 35.2.
     */
    public static ArrayList<StandardEntry> getStandardTable() {
        if (standardTable == null) {
            standardTable = new ArrayList<>();
            standardTable.add(new StandardEntry(18, 39, false, new StandardValues(24.3, 30.4, 35.4)));
            standardTable.add(new StandardEntry(18, 39, true, new StandardValues(33.3, 39.4, 44.1)));
            standardTable.add(new StandardEntry(40, 59, false, new StandardValues(24.1, 30.2, 35.2)));
            standardTable.add(new StandardEntry(40, 59, true, new StandardValues(33.1, 39.2, 43.9)));
            standardTable.add(new StandardEntry(60, 200, false, new StandardValues(23.9, 30, 35)));
            standardTable.add(new StandardEntry(60, 200, true, new StandardValues(32.9, 39, 43.7)));
        }
        return standardTable;
    }

    @Override
    public int getIconRes() {
        RangeStage stage = getRangeStage();
        int res;
        // Only the low stage gets its own icon; every other stage shows the happy face, including
        // the normal stage reported when no standard row exists.
        switch (stage) {
            case RANGE_STAGE_LOW:
                res = R.mipmap.body_detail_low_indicator;
                break;
            default:
                res = R.mipmap.happy_face;
                break;
        }
        return res;
    }

    @Override
    public String getValueText(Context context) {
        // Example: 354 gives "35.4%". Because the integer part is optional in the pattern, 5 gives
        // ".5%".
        return new DecimalFormat("#.0").format(value / 10.) + "%";
    }

    @Override
    public int getTitleRes() {
        return R.string.body_muscle_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        ArrayList<String> texts = new ArrayList<>();

        // Without a standard row, the three detail cells show dashes, so callers still receive
        // exactly three entries.
        if (standard == null) {
            texts.add("-");
            texts.add("-");
            texts.add("-");
        } else {
            StandardValues values = standard.getValues();
            double low = values.getLowLimit();
            double normal = values.getHighLimit();
            double high = values.getVeryHighLimit();

            // The three cells are the row's low, high and very-high limits, in that order.
            texts.add(new DecimalFormat("#.0").format(low) + "%");
            texts.add(new DecimalFormat("#.0").format(normal) + "%");
            texts.add(new DecimalFormat("#.0").format(high) + "%");
        }

        return texts;
    }

    @Override
    public RangeStage getRangeStage() {
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value / 10.0);
    }

    @Override
    public int getConclusionRes() {
        int res;
        if (standard == null) {
            res = R.string.body_item_conclusion_no_standard;
        } else {
            // This is the same stage that getRangeStage returns, computed here directly from the
            // row. The normal and high conclusions differ by sex, while the low and very-high
            // conclusions do not.
            RangeStage stage = standard.getValues().getStage(value / 10.0);
            switch (stage) {
                case RANGE_STAGE_LOW:
                    res = R.string.body_item_conclusion_muscle_low;
                    break;
                case RANGE_STAGE_NORMAL:
                    res = male ? R.string.body_item_conclusion_muscle_normal_male : R.string.body_item_conclusion_muscle_normal_female;
                    break;
                case RANGE_STAGE_HIGH:
                    res = male ? R.string.body_item_conclusion_muscle_high_male : R.string.body_item_conclusion_muscle_high_female;
                    break;
                default:
                    res = R.string.body_item_conclusion_muscle_very_high;
                    break;
            }
        }
        return res;
    }
}
