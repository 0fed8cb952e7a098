/*
 * Parses one exercise entry whose unit and value strings have one, two or three parts separated by
 * '*'. It stores the parsed numbers and a whole-number calorie estimate in summary, and describe
 * rebuilds a display string from them. All parsing happens in the constructor; describe only reads
 * the fields the constructor set.
 */
package com.taltalia.everyday.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ExerciseItem {
    private int order;
    private String name;
    private int kind;
    private String prefixUnit;
    private String middleUnit;
    private String suffixUnit;

    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private String summary;

    // format: X, X*Y or X*Y*Z
    public ExerciseItem(String name, String unit, String value, String rate, int order, int kind) {
        this.order = order;
        this.name = name;
        this.kind = kind;

        // One part fills only middleUnit, two parts fill middleUnit and suffixUnit, and three fill
        // all three; four or more parts leave every unit null.
        String[] unitsubstrs = unit.split("\\*");

        if (unitsubstrs.length == 1) {
            this.prefixUnit = null;
            this.suffixUnit = null;
            this.middleUnit = unitsubstrs[0];
        } else if (unitsubstrs.length == 2) {
            this.middleUnit = unitsubstrs[0];
            this.suffixUnit = unitsubstrs[1];
            this.prefixUnit = null;
        } else if (unitsubstrs.length == 3) {
            this.prefixUnit = unitsubstrs[0];
            this.middleUnit = unitsubstrs[1];
            this.suffixUnit = unitsubstrs[2];
        }

        String[] substrs = value.split("\\*");

        Double calories = 0.0;
        // A value whose part count differs from the unit's sets every value and the calories to
        // zero instead of throwing.
        if (substrs.length != unitsubstrs.length) {
            firstValue = secondValue = thirdValue = 0;
            calories = 0.0;
        } else if (this.suffixUnit != null && this.middleUnit != null && this.prefixUnit != null) {
            this.firstValue = Integer.parseInt(substrs[0]);
            this.secondValue = Integer.parseInt(substrs[1]);
            this.thirdValue = Integer.parseInt(substrs[2]);
            // The first of the three values does not affect the calorie figure; rate is applied
            // per hundred to the product of the last two.
            calories = Double.parseDouble(rate) / 100.0 * this.secondValue * this.thirdValue;
        } else if (this.suffixUnit != null && this.middleUnit != null) {
            this.secondValue = Integer.parseInt(substrs[0]);
            this.thirdValue = Integer.parseInt(substrs[1]);
            calories = Double.parseDouble(rate) / 100.0 * this.secondValue * this.thirdValue;
        } else {
            this.thirdValue = Integer.parseInt(substrs[0]);
            // A single value is scaled by rate per sixty; e.g. value "45" with rate "8" gives 8 /
            // 60 * 45 = 6.0.
            calories = Double.parseDouble(rate) / 60.0 * this.thirdValue;
        }

        // Truncates toward zero to one decimal, then drops the fraction; e.g. value "3*20" with
        // rate "50" gives 30.0 and summary "30". Scale 1 means toPlainString always contains the
        // dot that stripDecimal looks for.
        this.summary = stripDecimal(BigDecimal.valueOf(calories).setScale(1, RoundingMode.DOWN).toPlainString());
    }

    private static String stripDecimal(String decimal) {
        int pos = decimal.indexOf(".");
        return decimal.substring(0, pos);
    }

    /**
     * Picks the widest form whose values are all positive. A three-part entry whose first value is
     * 0 therefore prints in the two-part form, and an entry with all values zeroed prints "0"
     * followed by middleUnit.
     */
    public String describe() {
        if (this.firstValue > 0 && this.secondValue > 0 && this.thirdValue > 0) {
            return this.firstValue + this.prefixUnit + "*"
                    + this.secondValue + this.middleUnit + "*" + this.thirdValue + this.suffixUnit;
        } else if (this.secondValue > 0 && this.thirdValue > 0) {
            return this.secondValue + this.middleUnit + "*"
                    + this.thirdValue + this.suffixUnit;
        } else {
            return this.thirdValue + this.middleUnit;
        }
    }
}
