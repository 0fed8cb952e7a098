/*
 * Turns a measured BMR into a metabolic age by comparing it with the BMR that BmrItem predicts
 * from weight, age and sex. It reuses the parent's standard, set 15% either side of that
 * prediction, for its range stage.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class BmrAgeItem extends BmrItem {
    int bmrAge;

    public BmrAgeItem(double value, int weight, int age, boolean male) {
        super(value, weight, age, male);
        // Runs after super has set value, weight, age and male, which computeBmr reads.
        bmrAge = computeBmrAge();
    }

    // shifts the age by up to 10 years depending on how far the value is from the expected BMR
    private int computeBmrAge() {
        double bmr = computeBmr();
        int result = 0;
        if(value > bmr) {
            // A reading above the prediction lowers the age. With a prediction of 1500 and a
            // reading of 1650, 10*150/1500 = 1.0, so age 30 becomes 29.
            result = age - (int) (Math.min(10*(value - bmr)/bmr, 10));
        }
        else {
            // A reading below the prediction adds 0.5 before truncating. A reading of 1350 gives
            // 1.0 + 0.5 = 1.5, so age 30 becomes 31.
            result = age + (int) (Math.min(10*(bmr - value)/bmr+0.5, 10));
        }
        return result;
    }

    @Override
    public int getIconRes() {
        return (bmrAge > age) ? R.mipmap.body_detail_exceed_indicator
                : R.mipmap.happy_face;
    }

    @Override
    public String getValueText(Context context) {
        return String.format("%d", bmrAge);
    }

    @Override
    public int getTitleRes() {
        return R.string.bmr_age_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        return null;
    }

    @Override
    public RangeStage getRangeStage() {
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value);
    }

    @Override
    public int getConclusionRes() {
        return standard == null ? R.string.body_item_conclusion_no_standard
                : bmrAge >= age ? R.string.body_item_conclusion_bmr_age_high
                : R.string.body_item_conclusion_bmr_age_low;
    }
}
