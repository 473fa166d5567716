/*
 * checkNotNull returns its argument unchanged, so a check can wrap a value inline, as in this.x =
 * checkNotNull(x); checkArgument only throws and returns nothing.
 */
package com.w2.utils;

/**
 * Argument checks; each failure is an IllegalArgumentException.
 */
public class Preconditions {
    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, "Argument cannot be null");
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
