package com.w2.utils;

/**
 * Source of monotonic time, replaceable in timing code.
 */
public class Clock {
    public static final Clock INSTANCE = new Clock();

    public long nanoTime() {
        return System.nanoTime();
    }
}
