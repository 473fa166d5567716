/*
 * Measures the time between successive marks and logs each gap with a message. init must run first
 * to set the clock, the log level and the starting mark; after that, each record call logs the
 * time since the previous mark and then moves the mark forward.
 */
package com.w2.impl.utils;

import android.util.Log;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.TimeFormatUtils;

/**
 * Utility class for measuring the time between 'marks' and logging those timings.
 */

public class Timings {
    public static final boolean ENABLED = false;

    private Clock clock = new Clock();
    private int logLevel = Log.INFO;
    private long time;
    private String tag;
    private final boolean enabled;

    public Timings(String tag, boolean enabled) {
        this.tag = tag;
        // Timing is active only when both the static switch and the constructor flag are true.
        this.enabled = ENABLED && enabled;
    }

    public void init(Clock clock, int logLevel) {
        this.clock = clock;
        this.logLevel = logLevel;

        if (enabled) {
            this.time = clock.nanoTime();
        }
    }

    public void record(String msg) {
        if (!enabled) {
            return;
        }

        long previousTime = time;
        time = clock.nanoTime();

        long timeDiff = time - previousTime;

        String logMsg = "After " + TimeFormatUtils.formatDurationNanos(timeDiff) + ": " + msg;
        LoggingHelper.logLargeString(tag, logLevel, logMsg);
    }
}
