/*
 * Rates a BMI reading, held as an int in tenths, against a lazily built static table of limits by
 * age and sex. The constructor picks the matching entry once with StandardEntry.find. Every
 * display method then divides value by 10 and asks that entry's StandardValues for a range stage,
 * which it maps to an icon, a conclusion string or the stage itself. When standard is null, each
 * method falls back to a neutral icon, dashes, a normal stage or a no-standard conclusion.
 */
package com.taltalia.everyday.body;

import android.content.Context;

import com.taltalia.everyday.user.m7.R;

import java.util.ArrayList;

public class BmiItem implements BodyItem {
    int age, value; //value 0.1
    boolean male;

    /**
     * May be null; every method below checks it before reading limits or stages.
     */
    StandardEntry standard;
    /**
     * Shared by all instances and filled on the first getStandards call. Ages 18 to 200 use one
     * adult row per sex, and ages 7 to 17 use one row per year and sex. No row covers ages below
     * 7.
     */
    private static ArrayList<StandardEntry> standards = null;
    public static ArrayList<StandardEntry> getStandards() {
        if (standards == null) {
            standards = new ArrayList<>();
            // adults, then children aged 7 to 17 by sex
            standards.add(new StandardEntry(18, 200, false, new StandardValues(18.5, 24.0, 30.0)));
            standards.add(new StandardEntry(18, 200, true, new StandardValues(18.5, 24.0, 30.0)));

            // Child rows use 0.0 as their first limit, which getDetails shows as a dash instead of
            // a number.
            StandardValues femail_7_standard = new StandardValues(0.0, 17.2, 18.9);
            standards.add(new StandardEntry(7, 7, false, femail_7_standard));
            StandardValues femail_8_standard = new StandardValues(0.0, 18.1, 19.9);
            standards.add(new StandardEntry(8, 8, false, femail_8_standard));
            StandardValues femail_9_standard = new StandardValues(0.0, 19.0, 21.0);
            standards.add(new StandardEntry(9, 9, false, femail_9_standard));
            StandardValues femail_10_standard = new StandardValues(0.0, 20.0, 22.1);
            standards.add(new StandardEntry(10, 10, false, femail_10_standard));
            StandardValues femail_11_standard = new StandardValues(0.0, 21.1, 23.3);
            standards.add(new StandardEntry(11, 11, false, femail_11_standard));
            StandardValues femail_12_standard = new StandardValues(0.0, 21.9, 24.5);
            standards.add(new StandardEntry(12, 12, false, femail_12_standard));
            StandardValues femail_13_standard = new StandardValues(0.0, 22.6, 25.6);
            standards.add(new StandardEntry(13, 13, false, femail_13_standard));
            StandardValues femail_14_standard = new StandardValues(0.0, 23.0, 26.3);
            standards.add(new StandardEntry(14, 14, false, femail_14_standard));
            StandardValues femail_15_standard = new StandardValues(0.0, 23.4, 26.9);
            standards.add(new StandardEntry(15, 15, false, femail_15_standard));
            StandardValues femail_16_standard = new StandardValues(0.0, 23.6, 27.4);
            standards.add(new StandardEntry(16, 16, false, femail_16_standard));
            StandardValues femail_17_standard = new StandardValues(0.0, 23.8, 27.7);
            standards.add(new StandardEntry(17, 17, false, femail_17_standard));

            StandardValues male_7_standard = new StandardValues(0.0, 17.4, 19.2);
            standards.add(new StandardEntry(7, 7, true, male_7_standard));
            StandardValues male_8_standard = new StandardValues(0.0, 18.1, 20.3);
            standards.add(new StandardEntry(8, 8, true, male_8_standard));
            StandardValues male_9_standard = new StandardValues(0.0, 18.9, 21.4);
            standards.add(new StandardEntry(9, 9, true, male_9_standard));
            StandardValues male_10_standard = new StandardValues(0.0, 19.6, 22.5);
            standards.add(new StandardEntry(10, 10, true, male_10_standard));
            StandardValues male_11_standard = new StandardValues(0.0, 20.3, 23.6);
            standards.add(new StandardEntry(11, 11, true, male_11_standard));
            StandardValues male_12_standard = new StandardValues(0.0, 21.0, 24.7);
            standards.add(new StandardEntry(12, 12, true, male_12_standard));
            StandardValues male_13_standard = new StandardValues(0.0, 21.9, 25.7);
            standards.add(new StandardEntry(13, 13, true, male_13_standard));
            StandardValues male_14_standard = new StandardValues(0.0, 22.6, 26.4);
            standards.add(new StandardEntry(14, 14, true, male_14_standard));
            StandardValues male_15_standard = new StandardValues(0.0, 23.1, 26.9);
            standards.add(new StandardEntry(15, 15, true, male_15_standard));
            StandardValues male_16_standard = new StandardValues(0.0, 23.5, 27.4);
            standards.add(new StandardEntry(16, 16, true, male_16_standard));
            StandardValues male_17_standard = new StandardValues(0.0, 23.8, 27.8);
            standards.add(new StandardEntry(17, 17, true, male_17_standard));
        }

        return standards;
    }

    public BmiItem(int value, int age, boolean male) {
        this.value = value;
        this.male = male;
        this.age = age;
        // Makes sure the static table exists before find searches it.
        this.standards = getStandards();
        // The match uses the reading's age and sex; for example, a 10-year-old boy gets the row
        // built from male_10_standard.
        standard = StandardEntry.find(standards,age,male);
    }

    @Override
    public int getIconRes() {
        int iconRes = R.mipmap.happy_face;
        if (standard != null) {
            // value/10. turns tenths into a BMI as a double (228 becomes 22.8), so it can be
            // compared with the decimal limits in the table.
            switch(standard.getValues().getStage(value/10.)) {
                case RANGE_STAGE_LOW:
                    iconRes = R.mipmap.body_detail_low_indicator;
                    break;
                case RANGE_STAGE_NORMAL:
                    // A normal stage keeps the happy face set above.
                    break;
                case RANGE_STAGE_HIGH:
                    iconRes = R.mipmap.body_detail_exceed_indicator;
                    break;
                // Any other stage, such as very high, shows the unhappy face.
                default:
                    iconRes = R.mipmap.unhappy_face;
                    break;
            }
        }
        return iconRes;
    }

    @Override
    public String getValueText(Context context) {
        // Integer division and remainder split the tenths into whole and decimal parts: 228 gives
        // "22" and "8", shown as 22.8.
        return Integer.toString(value/10)+"."+Integer.toString(value%10);
    }

    @Override
    public int getTitleRes() {
        return R.string.body_bmi_title;
    }

    @Override
    public ArrayList<String> getDetails(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        // Both branches add exactly three entries (low, high and very-high limit), so callers
        // always get the same list shape.
        if (standard == null) {
            result.add("-");
            result.add("-");
            result.add("-");
        } else {
            StandardValues values = standard.getValues();
            double lowLimit = values.getLowLimit();
            double highLimit = values.getHighLimit();
            double veryHighLimit = values.getVeryHighLimit();
            // A zero low limit appears only in the child rows, so children see a dash where adults
            // see a number.
            if (lowLimit == 0){
                result.add("-");
            }
            else{
                // %.1f uses the default locale, so the decimal separator may be a comma.
                result.add(String.format("%.1f", lowLimit));
            }
            result.add(String.format("%.1f", highLimit));
            result.add(String.format("%.1f", veryHighLimit));
        }
        return result;
    }

    @Override
    public RangeStage getRangeStage() {
        // With no standard the reading counts as normal, so BodyReport.buildConclusion makes no
        // BMI deduction for it.
        return standard == null ? RangeStage.RANGE_STAGE_NORMAL : standard.getValues().getStage(value/10.0);
    }

    @Override
    public int getConclusionRes() {
        int result = 0;
        if (standard == null) {
            result = R.string.body_item_conclusion_no_standard;
        }
        else {
            // Uses the same stage test as getIconRes; stages beyond high fall to the very-high
            // conclusion.
            switch(standard.getValues().getStage(value/10.)) {
                case RANGE_STAGE_LOW:
                    result = R.string.body_item_conclusion_bmi_low;
                    break;
                case RANGE_STAGE_NORMAL:
                    result = R.string.body_item_conclusion_bmi_normal;
                    break;
                case RANGE_STAGE_HIGH:
                    result = R.string.body_item_conclusion_bmi_high;
                    break;
                default:
                    result = R.string.body_item_conclusion_bmi_very_high;
                    break;
            }
        }
        return result;
    }
}
