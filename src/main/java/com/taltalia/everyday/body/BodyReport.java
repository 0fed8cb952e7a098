/*
 * Holds one body measurement as scaled integers and converts it three ways: to and from a stored
 * MeasureRecord, into the list of BodyItem views for a user profile, and into an overall score
 * with description and conclusion strings. A zero field means the value was not measured, and
 * buildValues and buildItems skip every non-positive field. Values come from the constructors
 * (which derive BMI from weight and height), from fromRecord, or from applyMeasurement, which
 * fills in body composition after a reading.
 */
package com.taltalia.everyday.body;

import com.taltalia.data.MeasureRecord;
import com.taltalia.data.MeasureValue;
import com.taltalia.data.UserProfile;
import com.taltalia.everyday.profile.BodyFatInfo;
import com.taltalia.everyday.user.m7.R;
import com.taltalia.everyday.util.CommonUtils;
import com.taltalia.everyday.util.WeightFormatter;

import java.util.ArrayList;

import lombok.Getter;

/**
 * 测量报告
 */

public class BodyReport {
    private String name;
    private Long timestamp;
    private float bmr;//基础代谢
    /**
     * These ints hold scaled values in the form the BMI formula and the item classes read them:
     * weight in thousandths of a kilogram, bmi in tenths, and fat in tenths of a percent.
     */
    private int weight, bmi, bone, fat, water, muscle, protein, visceralFat, impedance50k;

    public BodyReport() {
    }

    public BodyReport(String name, int weight, int height) {
        this.name = name;
        this.timestamp = CommonUtils.getCurrentTimeMillis();
        this.weight = weight;
        // Weight/1000 gives kilograms and height*height/10000 gives square metres, so height is in
        // centimetres. Inputs of 70000 and 175 give 70/3.0625 = 22.86, stored truncated as 228. A
        // zero height makes the quotient infinite, which the cast turns into Integer.MAX_VALUE.
        this.bmi = (int) (10.0 * (weight / 1000.0) / (height * height / 10000.0));
    }

    public BodyReport(String name, int weight, int height, int fat, int muscle) {
        this.name = name;
        this.timestamp = CommonUtils.getCurrentTimeMillis();
        this.weight = weight;
        this.bmi = (int) (10.0 * (weight / 1000.0) / (height * height / 10000.0));
        this.fat = fat;
        this.muscle = muscle;
    }

    public static BodyReport fromRecord(MeasureRecord record) {
        BodyReport report = new BodyReport();
        report.weight = record.getValue("weight");
        report.bmi = record.getValue("bmi");
        report.bmr = record.getValue("bmr");
        report.bone = record.getValue("bone");
        report.fat = record.getValue("fat");
        report.water = record.getValue("water");
        report.muscle = record.getValue("muscle");
        report.protein = record.getValue("protein");
        report.visceralFat = record.getValue("visceralFat");
        report.impedance50k = record.getValue("impedance50k");
        // Apart from the values, only the timestamp is copied; name stays null.
        report.timestamp = record.getTimestamp();
        return report;
    }

    private ArrayList<MeasureValue> buildValues() {
        ArrayList<MeasureValue> values = new ArrayList<>();
        // Each field is stored only when positive, so unmeasured zeros leave no entry.
        if (weight > 0) {
            values.add(new MeasureValue("weight", weight));
        }
        if (bmi > 0) {
            values.add(new MeasureValue("bmi", bmi));
        }
        if (bmr > 0) {
            // The float BMR is truncated, so 1650.7 kcal is stored as 1650.
            values.add(new MeasureValue("bmr", (int) bmr));
        }
        if (bone > 0) {
            values.add(new MeasureValue("bone", bone));
        }
        if (fat > 0) {
            values.add(new MeasureValue("fat", fat));
        }
        if (water > 0) {
            values.add(new MeasureValue("water", water));
        }
        if (muscle > 0) {
            values.add(new MeasureValue("muscle", muscle));
        }
        if (protein > 0) {
            values.add(new MeasureValue("protein", protein));
        }
        if (visceralFat > 0) {
            values.add(new MeasureValue("visceralFat", visceralFat));
        }
        if (impedance50k > 0) {
            values.add(new MeasureValue("impedance50k", impedance50k));
        }
        return values;
    }

    public MeasureRecord toRecord(int userId) {
        ArrayList<MeasureValue> values = buildValues();
        // Returns null rather than an empty record when no field is positive.
        return values.size() == 0 ? null : new MeasureRecord(userId, name, timestamp, values);
    }

    public ArrayList<BodyItem> buildItems(UserProfile profile) {
        ArrayList<BodyItem> items = new ArrayList<>();
        if (weight > 0) {
            // The order here sets the display order and the order in which buildConclusion walks
            // the items.
            items.add(new BodyWeightItem(weight, profile.getHeight(), profile.getAge(), profile.isMale()));
        }
        if (bmi > 0) {
            items.add(new BmiItem(bmi, profile.getAge(), profile.isMale()));
        }
        if (fat > 0) {
            // Fat and muscle each yield a weight item and a percentage item. The weight items take
            // the total weight, which is zero if weight was not measured.
            items.add(new FatWeightItem(fat, weight, profile.getAge(), profile.isMale()));
            items.add(new FatItem(fat, profile.getAge(), profile.isMale()));
        }
        if (muscle > 0) {
            items.add(new BodyMuscleWeightItem(muscle, weight, profile.getAge(), profile.isMale()));
            items.add(new BodyMuscleRateItem(muscle, profile.getAge(), profile.isMale()));
        }
        if (visceralFat > 0) {
            items.add(new VisceralFatItem(visceralFat, profile.getAge(), profile.isMale()));
        }
        if (water > 0) {
            items.add(new BodyWaterItem(water, profile.getAge(), profile.isMale()));
        }
        if (bone > 0) {
            items.add(new BoneItem(bone, profile.getAge(), profile.isMale()));
        }
        if (bmr > 0) {
            items.add(new BmrItem(bmr, weight, profile.getAge(), profile.isMale()));
            // BmrAgeItem recomputes the same predicted BMR to turn the reading into a metabolic
            // age.
            items.add(new BmrAgeItem(bmr, weight, profile.getAge(), profile.isMale()));
        }
        return items;
    }

    public void applyMeasurement(BodyFatInfo bodyFatInfo) {
        // Ratios are scaled by 1000 and rounded, so a fat ratio of 0.235 becomes 235, which
        // FatItem reads as 23.5%.
        this.fat = Math.round(bodyFatInfo.fatRatio * 1000);
        this.muscle = Math.round(bodyFatInfo.muscleRatio * 1000);
        this.bmr = bodyFatInfo.bmr;
        this.water = Math.round(bodyFatInfo.waterRatio * 1000);
        this.protein = Math.round(bodyFatInfo.proteinRatio * 1000);
        // Bone weight is converted with the formatter's current unit factor before rounding.
        this.bone = (int) Math.round(bodyFatInfo.boneWeight * WeightFormatter.getInstance().getUnitFactor());
        this.visceralFat = bodyFatInfo.visceralFat;
        this.impedance50k = bodyFatInfo.impedance50k;
    }

    /**
     * Lombok generates getScore, getDescription and getConclusion; description and conclusion hold
     * string resource ids.
     */
    @Getter
    public class Conclusion {
        private int score;
        private int description, conclusion;

        public Conclusion (int score, int description, int conclusion) {
            this.score = score;
            this.description = description;
            this.conclusion = conclusion;
        }
    }

    public Conclusion buildConclusion(UserProfile profile) {
        // Starts from 100 and a healthy conclusion. Each stage found below subtracts points and
        // usually replaces the texts, so the last matching item decides the wording.
        int score = 100;
        ArrayList<BodyItem> items = buildItems(profile);
        int conclusion = profile.isMale() ? R.string.body_conclusion_good_male
                : R.string.body_conclusion_good_female;
        int description = R.string.body_health_description;
        for (BodyItem item: items) {
            // Items are told apart by title resource, so items with other titles, such as BmrItem
            // and FatWeightItem, are not scored.
            if (item.getTitleRes() == R.string.body_bmi_title) {
                RangeStage stage = item.getRangeStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 2;
                        description = R.string.body_low_weight_description;
                        conclusion = R.string.body_conclusion_low_weight;
                        break;
                    case RANGE_STAGE_HIGH:
                        score -= 5;
                        description = R.string.body_high_weight_description;
                        conclusion = R.string.body_conclusion_high_weight;
                        break;
                    case RANGE_STAGE_VERY_HIGH:
                        score -= 10;
                        description = R.string.body_high_weight_description;
                        conclusion = R.string.body_conclusion_high_weight;
                        break;
                    default:
                        break;
                }
            }
            if (item.getTitleRes() == R.string.body_muscle_title) {
                RangeStage stage = item.getRangeStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 10;
                        // Muscle text replaces earlier text only while the score, after this
                        // deduction, is still at least 90. With no earlier loss, 100 - 10 = 90
                        // passes. After a low BMI (98 becomes 88) or any fat deduction, the
                        // earlier text stays.
                        if (score >= 90) {
                            description = R.string.body_low_muscle_description;
                            conclusion = R.string.body_conclusion_low_muscle;
                        }
                        break;
                    case RANGE_STAGE_HIGH:
                    case RANGE_STAGE_VERY_HIGH:
                        // High muscle restores any lost points and resets the texts. This includes
                        // fat deductions already taken, since fat items come before muscle items
                        // in buildItems.
                        if (score < 100) {
                            score = 100;
                        }
                        if (profile.isMale()) {
                            conclusion = R.string.body_conclusion_high_muscle_male;
                        } else {
                            conclusion = R.string.body_conclusion_high_muscle_female;
                        }
                        description = R.string.body_health_description;
                        break;
                    default:
                        break;
                }
            }
            // FatItem is the only item shown with this title, so fat is scored once; high fat
            // costs 20 points and very high fat 41.
            if (item.getTitleRes() == R.string.body_fat_title) {
                RangeStage stage = item.getRangeStage();
                switch (stage) {
                    case RANGE_STAGE_LOW:
                        score -= 2;
                        conclusion = R.string.body_conclusion_low_fat;
                        description = R.string.body_low_fat_description;
                        break;
                    case RANGE_STAGE_HIGH:
                        score -= 20;
                        conclusion = R.string.body_conclusion_high_fat;
                        description = R.string.body_high_fat_description;
                        break;
                    case RANGE_STAGE_VERY_HIGH:
                        score -= 41;
                        conclusion = R.string.body_conclusion_high_fat;
                        description = R.string.body_high_fat_description;
                        break;
                    default:
                        break;
                }
            }
        }
        return new Conclusion(score, description, conclusion);
    }
}
