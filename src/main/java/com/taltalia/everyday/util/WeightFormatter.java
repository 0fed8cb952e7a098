/*
 * Converts integer weights in grams into the display unit held in the unit field, formats them to
 * at most one decimal, and adds a localized unit label. It also maps that unit onto
 * ScaleController's own unit enum. One lazily created instance holds the unit, and the formatting
 * methods read the factor and label through getInstance().
 */
package com.taltalia.everyday.util;

import android.content.Context;

import com.taltalia.everyday.profile.ScaleController;
import com.taltalia.everyday.user.m7.R;

import java.text.DecimalFormat;

public class WeightFormatter {
    private Unit unit = Unit.WEIGHT_UNIT_JIN;

    private static WeightFormatter instance = null;
    private WeightFormatter() {

    }

    /**
     * Creates the instance on the first call, without synchronization; later calls return the same
     * object.
     */
    public static WeightFormatter getInstance() {
        if(instance == null) {
            instance = new WeightFormatter();
        }
        return instance;
    }

    public String formatWeight(int weight, Context context) {
        // The int is divided by a double factor, so no integer truncation occurs. "#.#" keeps one
        // decimal and drops a trailing zero: in kilograms, 65300 gives "65.3" and 65000 gives
        // "65".
        return new DecimalFormat("#.#").format(weight/WeightFormatter.getInstance().getUnitFactor()) + WeightFormatter.getInstance().getUnitLabel(context);
    }

    public String getUnitLabel(Context context) {
        return context.getString(getUnitLabelRes());
    }

    /**
     * Jin is the fallback label for any unit not listed.
     */
    public int getUnitLabelRes() {
        int resId = R.string.weight_unit_jin;
        switch (unit) {
            case WEIGHT_UNIT_KG:
                resId = R.string.weight_unit_kg;
                break;
            case WEIGHT_UNIT_POUND:
                resId = R.string.weight_unit_pound;
                break;
            case WEIGHT_UNIT_STONE:
                resId = R.string.weight_unit_st;
                break;
            default:
                break;
        }

        return resId;
    }

    /**
     * Same numeric text as formatWeight, without the unit label.
     */
    public String formatValue(int weight, Context context) {
        return new DecimalFormat("#.#").format(weight/WeightFormatter.getInstance().getUnitFactor());
    }

    public ScaleController.WeightUnit getUnit() {
        ScaleController.WeightUnit weightUnit = ScaleController.WeightUnit.WEIGHT_UNIT_JIN;

        switch (unit) {
            case WEIGHT_UNIT_KG:
                weightUnit = ScaleController.WeightUnit.WEIGHT_UNIT_KG;
                break;
            case WEIGHT_UNIT_POUND:
                weightUnit = ScaleController.WeightUnit.WEIGHT_UNIT_LB;
                break;
            case WEIGHT_UNIT_STONE:
                weightUnit = ScaleController.WeightUnit.WEIGHT_UNIT_ST;
                break;
            default:
                break;
        }

        return weightUnit;
    }

    /**
     * Grams per display unit: 500 for jin, 1000 for kilograms, 453.59237 for a pound and
     * 6350.29318 for a stone.
     */
    public double getUnitFactor() {
        double factor = 500;
        switch (unit) {
            case WEIGHT_UNIT_KG:
                factor = 1000;
                break;
            case WEIGHT_UNIT_POUND:
                factor = 453.59237;
                break;
            case WEIGHT_UNIT_STONE:
                factor = 6350.29318;
                break;
            default:
                break;
        }

        return factor;
    }

    /**
     * Display units the formatter can hold; the unit field starts as WEIGHT_UNIT_JIN.
     */
    enum Unit {
        WEIGHT_UNIT_JIN,
        WEIGHT_UNIT_KG,
        WEIGHT_UNIT_POUND,
        WEIGHT_UNIT_STONE
    }
}
