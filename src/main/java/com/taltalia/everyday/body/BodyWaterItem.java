/*
 * Rates a body water percentage against a sex-specific table for ages 18 to 200. It produces the
 * value text, detail strings, icon and conclusion for a body-report item. The matching row is
 * found once in the constructor, and each display method reads it, using dashes or a neutral
 * result when none matched. The reading is in tenths of a percent and is divided by ten before
 * comparison.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class BodyWaterItem implements BodyItem {
    /**
     * Tenths of a percent: 523 is shown and compared as 52.3.
     */
    int value;
    int age;
    boolean male;
    StandardEntry standard;
    private static ArrayList<StandardEntry> standardTable;

    public BodyWaterItem(int value, int age, boolean male) {
        this.value = value;
        this.age = age;
        this.male = male;

        standard = StandardEntry.find(getStandardTable(), age, male);
    }

    /**
     * Built once on the first call. There are only two rows, with female limits 45, 60 and 100 and
     * male limits 50, 65 and 100, so anyone under 18 gets no standard.
     */
    public static ArrayList<StandardEntry> getStandardTable() {
        if (standardTable == null) {
            standardTable = new ArrayList<>();
            standardTable.add(new StandardEntry(18, 200, false, new StandardValues(45, 60, 100)));
            standardTable.add(new StandardEntry(18, 200, true, new StandardValues(50, 65, 100)));
        }
        return standardTable;
    }

    @Override
    public int getIconRes() {
        RangeStage stage = getRangeStage();
        int res;
        // Only the low stage changes the icon; all other stages, and a missing standard, show the
        // happy face.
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
        return new DecimalFormat("#.0").format(value / 10.) + "%";
    }

    @Override
    public int getTitleRes() {
        return R.string.body_water_title;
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

            texts.add(new DecimalFormat("#.0").format(low) + "%");
            texts.add(new DecimalFormat("#.0").format(normal) + "%");
            // The row's third limit is never displayed here. A dash fills the third cell so the
            // list still has three entries.
            texts.add("-");
        }

        return texts;
    }

    @Override
    public RangeStage getRangeStage() {
        // With no standard row, the stage is reported as normal.
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value / 10.0);
    }

    @Override
    public int getConclusionRes() {
        int res;
        if (standard == null) {
            res = R.string.body_item_conclusion_no_standard;
        } else {
            RangeStage stage = standard.getValues().getStage(value / 10.0);
            // Conclusions distinguish only the low stage from everything else.
            switch (stage) {
                case RANGE_STAGE_LOW:
                    res = R.string.body_item_conclusion_water_low;
                    break;
                default:
                    res = R.string.body_item_conclusion_water_normal;
                    break;
            }
        }
        return res;
    }
}
