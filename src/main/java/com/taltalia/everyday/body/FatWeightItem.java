package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

/**
 * Shows fat mass. Stage, icon and conclusion are inherited and still follow the fat ratio, not the
 * mass.
 */
public class FatWeightItem extends FatItem {
    int weight2;

    public FatWeightItem(int value, int weight2, int age,boolean male) {
        super(value, age,male);
        this.weight2 = weight2;
    }

    @Override
    public String getValueText(Context context) {
        // value is in tenths of a percent, hence /1000: 70000 × 235 / 1000 = 16450, in weight2's
        // unit. The product must stay within int.
        int kg = this.weight2 * value / 1000;
        return WeightFormatter.getInstance().formatWeight(kg, context);
    }

    /**
     * A separate title keeps buildConclusion from counting fat twice, since it checks only
     * FatItem's title.
     */
    @Override
    public int getTitleRes() {
        return R.string.body_fat_weight_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        if (standard == null) {
            result.add("-");
            result.add("-");
            result.add("-");
        } else {
            StandardValues tmpValues = standard.getValues();
            double rangeRv_1 = tmpValues.getLowLimit();
            double rangeRv_2 = tmpValues.getHighLimit();
            double rangeRv_3 = tmpValues.getVeryHighLimit();
            // Limits are percents, hence /100: 70000 × 20 / 100 = 14000.
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight2*rangeRv_1/100), context));
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight2*rangeRv_2/100), context));
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight2*rangeRv_3/100), context));
        }
        return result;
    }
}
