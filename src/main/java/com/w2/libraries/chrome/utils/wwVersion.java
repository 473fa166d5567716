/*
 * Holds the library's version string as a compile-time constant.
 */
package com.w2.libraries.chrome.utils;

public class wwVersion {
 public static final String version = "1.2.0";
}
