/*
 * Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent). The served Flurry versions lack the
 * members this app calls, and the analytics service is not reachable here: each call is only logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        log("captureUncaughtExceptions " + capture);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void logEvent(String event) {
        log("event " + event);
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        log("event " + event + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String event, Map<String, String> params) {
        log("end of event " + event + " " + params);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        log("error " + errorId + ": " + message + " " + exception);
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + ": " + message + " " + errorClass);
    }

    /**
     * Calls only reach logcat, and only after setLogEnabled(true); Flurry itself reports sessions,
     * events, timed events and errors to its service whatever that setting is.
     */
    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
