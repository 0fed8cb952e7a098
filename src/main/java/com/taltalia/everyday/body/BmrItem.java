/*
 * Judges a measured basal metabolic rate in kcal against a prediction made from the user's weight,
 * age and sex. The constructor stores the inputs and then builds a one-off standard around the
 * predicted value. That standard is never null here, though each method still checks it like the
 * other body items. Only a low stage changes the icon, while conclusions split into low, normal
 * (worded by sex) and everything above.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class BmrItem implements BodyItem {
    double value; //value with unit kcal
    int age, weight;
    boolean male;

    StandardEntry standard;
    private StandardEntry createStandard() {
        double bmr = computeBmr();
        // The first two limits sit 15% below and above the prediction; a prediction of 1750 gives
        // 1487.5 and 2012.5. The third limit is a fixed 10000.
        return new StandardEntry(age, age, male, new StandardValues(0.85*bmr, 1.15*bmr, 10000));
    }

    public BmrItem(double value, int weight, int age, boolean male) {
        this.value = value;
        this.weight = weight;
        this.age = age;
        this.male = male;
        // Must come last, because createStandard reads weight, age and male through computeBmr.
        standard = createStandard();
    }

    @Override
    public int getIconRes() {
        int iconRes = R.mipmap.happy_face;
        if (standard != null) {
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
        return String.format("%.1f", value);
    }

    @Override
    public int getTitleRes() {
        return R.string.bmr_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        if (standard == null) {
            result.add("-");
            result.add("-");
            result.add("-");
        } else {
            StandardValues values = standard.getValues();
            double lowLimit = values.getLowLimit();
            double highLimit = values.getHighLimit();
            result.add(String.format("%.1f", lowLimit));
            result.add(String.format("%.1f", highLimit));
            // No third limit is shown, since it is the fixed 10000 rather than a value derived
            // from the prediction.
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
                    result = R.string.body_item_conclusion_bmr_low;
                    break;
                case RANGE_STAGE_NORMAL:
                    result = male ? R.string.body_item_conclusion_bmr_normal_male
                            : R.string.body_item_conclusion_bmr_normal_female;
                    break;
                default:
                    result = R.string.body_item_conclusion_bmr_high;
                    break;
            }
        }
        return result;
    }

    protected double computeBmr() {
        // Divides by 1000 to get kilograms, so 70000 becomes 70.0. The f suffix makes the result a
        // float, which is widened to double on return.
        double kgweight = weight/1000.f;
        if(age < 3) {
            return male
                    ? 60*kgweight-54//男
                    : 61*kgweight-51;//女
        } else if(age < 10) {
            return male
                    ? 22.7f*kgweight+495//男
                    : 22.5f*kgweight+499; //女
        } else if (age < 18) {
            return male
                    ? 17.5f*kgweight+651//男
                    : 12.2f*kgweight+746;//女
        } else if(age < 30) {
            return male
                    ? 15.3f*kgweight+679//男
                    : 14.7f*kgweight+496;//女
        } else {
            return male
                    ? 11.6f*kgweight+879//男
                    : 8.7f*kgweight+820;//女
        }
    }

}
