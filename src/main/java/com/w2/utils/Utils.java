/*
 * Converts byte arrays to text, either as hex through LoggingHelper or decoded in the platform
 * default charset with null giving "null", and queues Runnables to run later on the main thread.
 */
package com.w2.utils;

import android.os.Handler;
import android.os.Looper;

import com.w2.logging.LoggingHelper;

public class Utils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String byteArrayToHexString(byte[] bytes) {
        return LoggingHelper.byteArrayToHexString(bytes);
    }

    public static String byteArrayToString(byte[] bytes) {
        return bytes == null ? "null" : new String(bytes);
    }

    public static void runOnUIThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
