/*
 * Shows muscle as a weight rather than a percentage, by scaling the parent's tenths-of-a-percent
 * reading and its percentage limits by the body weight. Stage, icon and conclusion still come
 * unchanged from the parent's percentage comparison.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

public class BodyMuscleWeightItem extends BodyMuscleRateItem {
    int weight;

    public BodyMuscleWeightItem(int value, int weight, int age, boolean male) {
        super(value, age, male);
        this.weight = weight;
    }

    @Override
    public String getValueText(Context context) {
        // Integer arithmetic truncates here: weight 70000 and value 354 give 70000*354/1000 =
        // 24780.
        int muscleWeight = weight * value / 1000;
        return WeightFormatter.getInstance().formatWeight(muscleWeight, context);
    }

    @Override
    public int getTitleRes() {
        return R.string.body_muscle_weight_title;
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

            // Each limit is a percentage of body weight, truncated to an int: 33.3 with weight
            // 70000 gives 23310.
            texts.add(WeightFormatter.getInstance().formatWeight((int) (low * weight / 100.), context));
            texts.add(WeightFormatter.getInstance().formatWeight((int) (normal * weight / 100.), context));
            texts.add(WeightFormatter.getInstance().formatWeight((int) (high * weight / 100.), context));
        }

        return texts;
    }
}
