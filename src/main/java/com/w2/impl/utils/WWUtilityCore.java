package com.w2.impl.utils;

/**
 * A Core implementation of library utilities, backed by native code.
 */
public final class WWUtilityCore
{
    static {
        // Runs once, on first use of the class; every native method below depends on it. If the
        // library cannot load, UnsatisfiedLinkError is thrown and the class stays unusable.
        System.loadLibrary("apicore-jni");
    }

    /**
     * Compute fletcher hash of databyte array
     *
     * @param dataBytes byte array
     *
     * @return the hash
     */
    public static native int getFletcherHash(byte[] dataBytes);

    /**
     * Compute hash of string
     *
     * @param name - supplied name
     * @param prependFile - second string passed to the hash
     *
     * @return the hash
     */
    public static native int getStringHash(String name, String prependFile);

    /**
     * Compute hash of string
     *
     * @param name - supplied name
     *
     * @return the hash
     */
    public static native int getStringHash(String name);

    /**
     * MD5 hash of string
     *
     * @param name - supplied name
     * @param prependFile - second string passed to the hash
     *
     * @return the MD5 hash
     */
    public static native String getStringHashMD5(String name, String prependFile);

    /**
     * Set the application id for the engine.
     *
     * @param appId The application id.
     */
    public static native void setAppId(String appId);

    /**
     * Check if the application id is set in the core.
     *
     * @return true if the application id is set.
     */
    public static native boolean appIdIsSet();
}
