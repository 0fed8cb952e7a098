package com.taltalia.data;

/** One measured value of a scale record, e.g. "weight" in grams or "fat" in per mille. */
public class MeasureValue {
    final String type;
    final int value;

    public MeasureValue(String type, int value) {
        this.type = type;
        this.value = value;
    }
}
