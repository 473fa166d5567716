/*
 * Formats nanoseconds as milliseconds to three decimals with a dot: 1234567 gives "1.235 ms".
 */
package com.w2.utils;

import java.util.Locale;

public class TimeFormatUtils {
    public static String formatDurationNanos(long nanos) {
        return String.format(Locale.US, "%.3f ms", nanos / 1e6);
    }
}
