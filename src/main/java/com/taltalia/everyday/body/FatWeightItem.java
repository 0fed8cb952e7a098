/*
 * Shows body fat as a weight instead of a percentage. It keeps FatItem's row, stage, icon and
 * conclusion, which still work on the percentage, and converts value and the row's limits to
 * weight using the total weight passed in.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

public class FatWeightItem extends FatItem {
    int weight;

    public FatWeightItem(int value, int weight, int age,boolean male) {
        super(value, age,male);
        this.weight = weight;
    }

    @Override
    public String getValueText(Context context) {
        // value is in tenths of a percent, hence /1000: 70000 × 235 / 1000 = 16450, in weight's
        // unit. The product must stay within int.
        int fatWeight = this.weight * value / 1000;
        return WeightFormatter.getInstance().formatWeight(fatWeight, context);
    }

    @Override
    public int getTitleRes() {
        // A separate title keeps BodyReport.buildConclusion from scoring fat twice.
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
            StandardValues values = standard.getValues();
            double lowLimit = values.getLowLimit();
            double highLimit = values.getHighLimit();
            double veryHighLimit = values.getVeryHighLimit();
            // Percent limits become weights: 70000 at 20% gives 70000*20/100 = 14000, cast down to
            // int.
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight*lowLimit/100), context));
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight*highLimit/100), context));
            result.add(WeightFormatter.getInstance().formatWeight((int) (weight*veryHighLimit/100), context));
        }
        return result;
    }
}
