package com.taltalia.data.util;

import java.util.Calendar;

/** Times in milliseconds. */
public class TimeUtil {

    private TimeUtil() {}

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The start of today. Water is kept as one record a day, stamped with the day's start.
     */
    public static Long currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
