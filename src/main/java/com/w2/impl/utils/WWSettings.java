package com.w2.impl.utils;

/**
 * Class used to expose some of the internal settings of the WW Engine used by the SDK
 */
public class WWSettings {
    /**
     * On by default; both accessors lock the class, so a value set on one thread is visible to
     * others.
     */
    private static boolean isCrashDumpEnabled = true;

    /**
     * Indicates whether crash dump is enabled
     *
     * @return boolean Returns state whether crash dump will be taken
     */

    public static synchronized boolean isCrashDumpEnabled() {
        return isCrashDumpEnabled;
    }

    public static synchronized void setIsCrashDumpEnabled(boolean isEnabled) {
        isCrashDumpEnabled = isEnabled;
    }
}
