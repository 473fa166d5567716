package com.w2.utils;

import java.util.Locale;

/**
 * The device's language as the app's localized files name it: the ISO 639-1 code, e.g. "en".
 */
public class LocaleUtility {
    private static final String UNKNOWN_LANGUAGE = "unknown";

    public static String getCanonicalTextLanguage() {
        String lang = Locale.getDefault().getLanguage();
        return lang.isEmpty() ? UNKNOWN_LANGUAGE : lang;
    }

    public static String getCanonicalAudioLanguage() {
        return getCanonicalTextLanguage();
    }

    public static String getUnknownLanguageString() {
        return UNKNOWN_LANGUAGE;
    }
}
