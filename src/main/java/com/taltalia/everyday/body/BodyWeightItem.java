/*
 * Rates body weight by converting it to a BMI and comparing that with the rows returned by
 * BmiItem.getStandards(). It shows the weight itself and the weight at each BMI limit for the
 * user's height. computeBmi feeds the stage used by the icon, the range stage and the conclusion.
 * weightForBmi runs the same formula backwards to turn each BMI limit into a weight for the detail
 * cells. The standard row is chosen once in the constructor from age and sex.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

public class BodyWeightItem implements BodyItem {
    int weight;
    int height;
    int age;
    boolean male;
    /**
     * Null when no BMI row fits the age and sex. Every method then falls back to dashes, the
     * normal stage or the no-standard text.
     */
    StandardEntry standard;

    public BodyWeightItem(int weight, int height, int age, boolean male) {
        this.weight = weight;
        this.height = height;
        this.age = age;
        this.male = male;

        standard = StandardEntry.find(BmiItem.getStandards(), age, male);
    }

    /**
     * Inverse of computeBmi: bmi * height² / 10, truncated. Example: 18.5 at height 175 gives
     * 566562.5 / 10, so 56656.
     */
    private int weightForBmi(double bmi) {
        return (int)(bmi * height * height / 10.0);
    }

    /**
     * Divides weight over 1000 by the square of height over 100, so 70000 at height 175 gives 70 /
     * 3.0625 ≈ 22.86. The division is done in double, so a zero height gives Infinity, or NaN for
     * zero weight, instead of throwing an exception.
     */
    private double computeBmi() {
        return weight / 1000. / (height * height / 10000.);
    }

    @Override
    public int getIconRes() {
        // Stays the happy face when no standard row exists.
        int res = R.mipmap.happy_face;

        if (standard != null) {
            RangeStage stage = standard.getValues().getStage(computeBmi());

            // Unlike the percentage items, each of the four stages gets a distinct icon.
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
                    break;
            }
        }

        return res;
    }

    @Override
    public String getValueText(Context context) {
        return WeightFormatter.getInstance().formatWeight(weight, context);
    }

    @Override
    public int getTitleRes() {
        return R.string.body_weight_title;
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

            // A zero lower limit would map to a weight of 0, so a dash is shown instead.
            if (low == 0) {
                texts.add("-");
            } else {
                texts.add(WeightFormatter.getInstance().formatWeight(weightForBmi(low), context));
            }
            texts.add(WeightFormatter.getInstance().formatWeight(weightForBmi(normal), context));
            texts.add(WeightFormatter.getInstance().formatWeight(weightForBmi(high), context));
        }

        return texts;
    }

    @Override
    public RangeStage getRangeStage() {
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(computeBmi());
    }

    @Override
    public int getConclusionRes() {
        int res;
        if (standard == null) {
            res = R.string.body_item_conclusion_no_standard;
        } else {
            // Uses the same BMI stage as the icon, so the icon and the conclusion always agree.
            RangeStage stage = standard.getValues().getStage(computeBmi());
            switch (stage) {
                case RANGE_STAGE_LOW:
                    res = R.string.body_item_conclusion_weight_low;
                    break;
                case RANGE_STAGE_NORMAL:
                    res = R.string.body_item_conclusion_weight_normal;
                    break;
                case RANGE_STAGE_HIGH:
                    res = R.string.body_item_conclusion_weight_high;
                    break;
                default:
                    res = R.string.body_item_conclusion_weight_very_high;
                    break;
            }
        }
        return res;
    }
}
