/*
 * Rates a visceral fat level against a sex-specific table for ages 12 to 200. It gives the text,
 * limits, icon and conclusion that a body-report item displays. Unlike the percentage items, the
 * stored value is compared and shown as is, without dividing by ten. The matching row is looked up
 * once in the constructor, and every display method reads it, falling back to dashes or a neutral
 * result when none matched.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class VisceralFatItem implements BodyItem {
    /**
     * Whole-number level, used directly for both display and comparison.
     */
    int value;
    int age;
    boolean male;
    StandardEntry standard;
    private static ArrayList<StandardEntry> standardTable;

    public VisceralFatItem(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;

        standard = StandardEntry.find(getStandardTable(), age, male);
    }

    /**
     * Built on the first call, with female limits 2, 4 and 15 and male limits 4, 6 and 15, so
     * anyone under 12 has no standard.
     */
    public static ArrayList<StandardEntry> getStandardTable() {
        if (standardTable == null) {
            standardTable = new ArrayList<>();
            standardTable.add(new StandardEntry(12, 200, false, new StandardValues(2, 4, 15)));
            standardTable.add(new StandardEntry(12, 200, true, new StandardValues(4, 6, 15)));
        }
        return standardTable;
    }

    @Override
    public int getIconRes() {
        RangeStage stage = getRangeStage();
        int res;
        // Each of the four stages gets its own icon here, unlike the percentage items, which
        // single out only the low stage.
        switch (stage) {
            case RANGE_STAGE_LOW:
                res = R.mipmap.body_detail_low_indicator;
                break;
            case RANGE_STAGE_NORMAL:
                res = R.mipmap.happy_face;
                break;
            case RANGE_STAGE_HIGH:
                res = R.mipmap.body_detail_exceed_indicator;
                break;
            default:
                res = R.mipmap.unhappy_face;
        }
        return res;
    }

    @Override
    public String getValueText(Context context) {
        // The reading is an integer level, so it is printed with no decimals.
        return new DecimalFormat("#").format(value);
    }

    @Override
    public int getTitleRes() {
        return R.string.body_visceral_fat_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        ArrayList<String> texts = new ArrayList<>();

        if (standard == null) {
            texts.add("-");
            texts.add("-");
            texts.add("-");
        } else {
            StandardValues values = standard.getValues();
            double low = values.getLowLimit();
            double normal = values.getHighLimit();
            double high = values.getVeryHighLimit();

            // The "#" pattern prints each limit as a whole number, so the table's 2, 4 and 15
            // appear unchanged.
            texts.add(new DecimalFormat("#").format(low));
            texts.add(new DecimalFormat("#").format(normal));
            texts.add(new DecimalFormat("#").format(high));
        }

        return texts;
    }

    @Override
    public RangeStage getRangeStage() {
        // No standard row yields the normal stage, which maps to the happy face icon.
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value);
    }

    @Override
    public int getConclusionRes() {
        int res;
        if (standard == null) {
            res = R.string.body_item_conclusion_no_standard;
        } else {
            RangeStage stage = standard.getValues().getStage(value);
            switch (stage) {
                // Low and normal share the same good conclusion; only high and very high get their
                // own wording.
                case RANGE_STAGE_LOW:
                case RANGE_STAGE_NORMAL:
                    res = R.string.body_item_conclusion_visceral_fat_good;
                    break;
                case RANGE_STAGE_HIGH:
                    res = R.string.body_item_conclusion_visceral_fat_high;
                    break;
                default:
                    res = R.string.body_item_conclusion_visceral_fat_very_high;
                    break;
            }
        }
        return res;
    }
}
