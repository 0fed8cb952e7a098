package com.taltalia.everyday.body;

/**
 * Where a value lies against its standard's three limits.
 */
public enum RangeStage {
    RANGE_STAGE_LOW,
    RANGE_STAGE_NORMAL,
    RANGE_STAGE_HIGH,
    RANGE_STAGE_VERY_HIGH
}
