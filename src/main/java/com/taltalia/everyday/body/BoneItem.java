/*
 * Rates bone mass, held as an int in the weight formatter's unit, against a static table with one
 * adult row per sex, so no row covers anyone under 18. Only a low stage changes the icon and
 * conclusion; every other stage counts as normal.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

public class BoneItem implements BodyItem {
    int age, value;

    boolean male;
    StandardEntry standard;
    /**
     * Built once on the first getStandards call and shared by all instances. The third limit,
     * 100000, is never displayed.
     */
    private static ArrayList<StandardEntry> standards = null;
    public static ArrayList<StandardEntry> getStandards() {
        if (standards == null) {
            standards = new ArrayList<>();
            standards.add(new StandardEntry(18, 200, false, new StandardValues(1800d,2500d,100000d)));
            standards.add(new StandardEntry(18, 200, true, new StandardValues(2500d,3200d,100000d)));
        }
        return standards;
    }

    public BoneItem(int value, int age, boolean male) {
        this.value = value;
        this.male = male;
        this.age = age;
        // Makes sure the static table exists before find searches it.
        this.standards = getStandards();
        standard = StandardEntry.find(standards,age,male);
    }

    @Override
    public int getIconRes() {
        int iconRes = R.mipmap.happy_face;
        if (standard != null) {
            // value is compared as it is, without the /10 scaling used for BMI and fat.
            switch(standard.getValues().getStage(value)) {
                case RANGE_STAGE_LOW:
                    iconRes = R.mipmap.body_detail_low_indicator;
                    break;
                case RANGE_STAGE_NORMAL:
                    break;
                default:
                    break;
            }
        }
        return iconRes;
    }

    @Override
    public String getValueText(Context context) {
        return WeightFormatter.getInstance().formatWeight(value, context);
    }

    @Override
    public int getTitleRes() {
        return R.string.body_bone_weight_title;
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
            // Limits are cast to int and formatted the same way as value, so they share its unit.
            result.add(WeightFormatter.getInstance().formatWeight((int) lowLimit, context));
            result.add(WeightFormatter.getInstance().formatWeight((int) highLimit, context));
            // No third limit is displayed for bone.
            result.add("-");

        }
        return result;
    }

    @Override
    public RangeStage getRangeStage() {
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value);
    }

    @Override
    public int getConclusionRes() {
        int result = 0;
        if (standard == null) {
            result = R.string.body_item_conclusion_no_standard;
        }
        else {
            switch(standard.getValues().getStage(value)) {
                case RANGE_STAGE_LOW:
                    result = R.string.body_item_conclusion_bone_weight_low;
                    break;
                // High and very-high stages both report the normal conclusion.
                default:
                    result = R.string.body_item_conclusion_bone_weight_normal;
                    break;
            }
        }
        return result;
    }
}
