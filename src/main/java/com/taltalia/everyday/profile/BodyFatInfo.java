/*
 * Holds one body-composition reading built from text values. Ratio setters turn a string ending in
 * "%" into a fraction, and an empty string into zero. toString formats the fields back into a
 * single line for logging.
 */
package com.taltalia.everyday.profile;

import android.util.Log;

import java.text.DecimalFormat;

public class BodyFatInfo {
    public float proteinRatio;
    public float fatRatio;
    public float muscleRatio;
    public float waterRatio;
    public float bmr;
    public float boneWeight;
    public String bmrUnit;
    public int impedance50k;
    public int visceralFat;

    /**
     * Strips a trailing "%" and scales by 0.01, so "12.5%" gives 0.125, while "12.5" with no sign
     * stays 12.5. An empty string gives 0, and any other text that is not a number makes
     * Float.parseFloat throw NumberFormatException.
     */
    private float parsePercent(String value) {
        float f = 0.f;
        if (!value.isEmpty()) {
            double d = 1.;
            if (value.trim().endsWith("%")) {
                value = value.substring(0, value.length() - 1);
                d = 0.01;
            }
            f = (float) (d * Float.parseFloat(value));
        }
        return f;
    }


    /**
     * An empty string gives 0; anything else must be a whole number, since Integer.parseInt throws
     * on text such as "3.5".
     */
    private int parseIntOrZero(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }


    /**
     * The "%" pattern multiplies by 100 and keeps up to two decimals, so 0.125 prints as "12.5%"
     * and a value stored without a percent sign, such as 12.5, prints as "1250%".
     */
    private String formatPercent(float num) {
        DecimalFormat df = new DecimalFormat("#.##%");
        return df.format(num);
    }

    public void setFatRatio(String value) {
        Log.d("BODY_INFO", "value str: " + value);
        this.fatRatio = parsePercent(value);
        Log.d("BODY_INFO", "value str: " + value + ", value is: " + this.fatRatio);
    }

    public void setMuscleRatio(String value) {
        this.muscleRatio = parsePercent(value);
    }

    /**
     * BMR is parsed as a plain number with no percent handling; an empty string gives 0.
     */
    public void setBmr(String value) {
        if (value.isEmpty())
            this.bmr = 0;
        else
            this.bmr = Float.parseFloat(value);
    }

    public void setBmrUnit(String value) {
        this.bmrUnit = value;
    }

    public void setWaterRatio(String value) {
        this.waterRatio = parsePercent(value);
    }

    public void setProteinRatio(String value) {
        this.proteinRatio = parsePercent(value);
    }

    public void setBoneWeight(String value) {
        if (value.isEmpty())
            this.boneWeight = 0;
        else
            this.boneWeight = Float.parseFloat(value);
    }

    public void setVisceralFat(String value) {
        this.visceralFat = parseIntOrZero(value);
    }

    public void setImpedance50k(String value) {
        this.impedance50k = parseIntOrZero(value);
    }

    @Override
    public String toString() {
        String result = new String();
        result += "BODY FAT INFO: " ;
        result += "FatRation: " + formatPercent(fatRatio) + "; " ;
        result += "MuscleRatio: " + formatPercent(muscleRatio) + "; " ;
        // BMR is rounded to a whole number and the unit is appended with no space; if setBmrUnit
        // was never called, the text "null" appears.
        result += "BMR: " + new DecimalFormat("#").format(bmr) + bmrUnit + "; " ;
        result += "WaterRatio: " + formatPercent(waterRatio) + "; ";
        result += "ProteinRation: " + formatPercent(proteinRatio) + "; ";
        // Bone weight keeps at most two decimals, so 3.456 prints as "3.46".
        result += "boneWeight: " + new DecimalFormat("#.##").format(boneWeight) + "; ";
        result += "VisceralFat: " + visceralFat + "; ";
        result += "Impedance50k: " + impedance50k;
        return result;
    }
}
