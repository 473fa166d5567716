package com.w2.logging;

import android.content.Context;

import java.util.Map;

/**
 * Telemetry of app events and crashes. Its backend is not part of this app: events are logged.
 */
public class Telemetry {
    private static final String TAG = "Telemetry";

    public static void init(Context context) {
        LoggingHelper.i(TAG, "init: %s", context.getPackageName());
    }

    public static void logEvent(String event, Map<String, Object> params) {
        LoggingHelper.i(TAG, "event %s: %s", event, params);
    }

    public static void logCrash(Map<String, Object> params) {
        LoggingHelper.e(TAG, "crash: %s", params);
    }
}
