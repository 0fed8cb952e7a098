/*
 * Rates body fat percentage, held as an int in tenths of a percent, against a lazily built static
 * table with three adult age bands per sex. The constructor picks the row for the reading's age
 * and sex. Icon, stage and conclusion all come from that row's StandardValues after value is
 * divided by 10, and getDetails lists the row's three limits as percentages. FatWeightItem extends
 * this class and reuses the same row and stage logic.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FatItem implements BodyItem {
    int age, value; //value 0.1

    boolean male;
    StandardEntry standard;
    /**
     * Bands run 18 to 39, 40 to 59 and 60 to 200, with limits in whole percent; no row covers ages
     * below 18.
     */
    private static ArrayList<StandardEntry> standards = null;
    public static ArrayList<StandardEntry> getStandards() {
        if (standards == null) {
            standards = new ArrayList<>();
            standards.add(new StandardEntry(18, 39, false, new StandardValues(20d,34d,39d)));
            standards.add(new StandardEntry(18, 39, true, new StandardValues(10d,21d,26d)));
            standards.add(new StandardEntry(40, 59, false, new StandardValues(21d,35d,40d)));
            standards.add(new StandardEntry(40, 59, true, new StandardValues(11d,22d,27d)));
            standards.add(new StandardEntry(60, 200, false, new StandardValues(22d,36d,41d)));
            standards.add(new StandardEntry(60, 200, true, new StandardValues(13d,24d,29d)));
        }

        return standards;
    }

    public FatItem(int value, int age, boolean male) {
        this.value = value;
        this.male = male;
        this.age = age;
        this.standards = getStandards();
        standard = StandardEntry.find(standards,age,male);

    }

    @Override
    public int getIconRes() {
        int iconRes = R.mipmap.happy_face;
        if (standard != null) {
            // value/10. turns tenths into a percentage (235 becomes 23.5) so it can be compared
            // with the table's percent limits.
            switch(standard.getValues().getStage(value/10.)) {
                case RANGE_STAGE_LOW:
                    iconRes = R.mipmap.body_detail_low_indicator;
                    break;
                case RANGE_STAGE_NORMAL:
                    break;
                case RANGE_STAGE_HIGH:
                    iconRes = R.mipmap.body_detail_exceed_indicator;
                    break;
                // Stages beyond high show the unhappy face.
                default:
                    iconRes = R.mipmap.unhappy_face;
                    break;
            }
        }
        return iconRes;
    }

    @Override
    public String getValueText(Context context) {
        // The "#.0" pattern prints one decimal but no leading zero, so 235 gives "23.5%" and 5
        // gives ".5%". Separators follow the default locale.
        DecimalFormat tmpNumber = new DecimalFormat("#.0");
        return tmpNumber.format(value/10.0)+"%";
    }

    @Override
    public int getTitleRes() {
        return R.string.body_fat_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context){
        ArrayList<String> result = new ArrayList<String>();
        if (standard == null) {
            result.add("-");
            result.add("-");
            result.add("-");
        } else {
            StandardValues values = standard.getValues();
            double lowLimit = values.getLowLimit();
            double highLimit = values.getHighLimit();
            double veryHighLimit = values.getVeryHighLimit();
            DecimalFormat tmpNumber = new DecimalFormat("#.0");
            // The limits use the same pattern, so 20 prints as "20.0%".
            result.add(tmpNumber.format(lowLimit) + "%");
            result.add(tmpNumber.format(highLimit) + "%");
            result.add(tmpNumber.format(veryHighLimit) + "%");
        }
        return result;
    }

    @Override
    public RangeStage getRangeStage() {
        // With no standard the reading counts as normal, so BodyReport.buildConclusion takes no
        // fat deduction for it.
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value/10.0);
    }

    @Override
    public int getConclusionRes() {
        int result = 0;
        if (standard == null) {
            result = R.string.body_item_conclusion_no_standard;
        }
        else {
            switch(standard.getValues().getStage(value/10.)) {
                case RANGE_STAGE_LOW:
                    result = R.string.body_item_conclusion_fat_low;
                    break;
                case RANGE_STAGE_NORMAL:
                    result = R.string.body_item_conclusion_fat_normal;
                    break;
                case RANGE_STAGE_HIGH:
                    result = R.string.body_item_conclusion_fat_high;
                    break;
                default:
                    result = R.string.body_item_conclusion_fat_very_high;
                    break;
            }
        }
        return result;
    }
}
