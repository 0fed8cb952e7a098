package com.taltalia.everyday.body;

/**
 * Three limits of a standard: where normal, high and very high begin.
 */
public class StandardValues {
    private final double lowLimit;
    private final double highLimit;
    private final double veryHighLimit;

    public StandardValues(double lowLimit, double highLimit, double veryHighLimit) {
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
        this.veryHighLimit = veryHighLimit;
    }

    public double getLowLimit() {
        return lowLimit;
    }

    public double getHighLimit() {
        return highLimit;
    }

    public double getVeryHighLimit() {
        return veryHighLimit;
    }

    /**
     * Each limit is where its stage begins: below lowLimit is low, below highLimit normal, below
     * veryHighLimit high, and from there on very high.
     */
    public RangeStage getStage(double value) {
        if (value < lowLimit) {
            return RangeStage.RANGE_STAGE_LOW;
        } else if (value < highLimit) {
            return RangeStage.RANGE_STAGE_NORMAL;
        } else if (value < veryHighLimit) {
            return RangeStage.RANGE_STAGE_HIGH;
        }
        return RangeStage.RANGE_STAGE_VERY_HIGH;
    }
}
