/*
 * Each level method builds one string from its format and arguments through format and hands it to
 * Log under the caller's tag. The remaining helpers log exceptions under this class's own tag,
 * split long text into chunks, and render bytes as hex.
 */
package com.w2.logging;

import android.util.Log;

/**
 * Static logging front end: printf-style messages to android.util.Log.
 * The format is applied only when arguments are given, so plain messages may hold '%'.
 */
public class LoggingHelper {
    private static final String TAG = "LoggingHelper";
    private static final int MAX_LOG_LENGTH = 4000;

    public static void v(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void w(Throwable t, String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args), t);
    }

    public static void e(Throwable t, String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args), t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "Exception", t);
    }

    public static void logException(String code, String action, String title, String body, String comment) {
        Log.e(TAG, "APIException " + code + " (" + action + "): " + title + " - " + body + " - " + comment);
    }

    public static void logLargeString(String tag, int level, String message) {
        // Log truncates long entries, so the text goes out in 4000-character chunks. For example,
        // 9000 characters become three lines of 4000, 4000 and 1000, and an empty message logs
        // nothing.
        for (int i = 0; i < message.length(); i += MAX_LOG_LENGTH) {
            Log.println(level, tag, message.substring(i, Math.min(message.length(), i + MAX_LOG_LENGTH)));
        }
    }

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // Two uppercase hex digits and a space per byte, with the trailing space trimmed, so
            // {1, -1} gives "01 FF" and an empty array gives "".
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            // A null format is logged as "null".
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (java.util.IllegalFormatException e) {
            // A malformed format with arguments logs the raw format instead of throwing from the
            // logging call.
            return fmt;
        }
    }
}
