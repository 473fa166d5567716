/*
 * Static helpers for small app settings. They keep a flag in a private SharedPreferences file
 * recording whether the user has learned the navigation drawer, and build the relative path of an
 * animation file from its name.
 */
package com.w2.apps.go.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.w2.apps.go.GoApplication;

public class Preferences {

    private static final String USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private static final String UI_SETTINGS = "ui_settings";
    /**
     * Derived from the application class's simple name, so renaming that class changes this value.
     */
    public static final String APPLICATION_NAME = GoApplication.class.getSimpleName();
    private static final String ANIMATION_FOLDER = "animations";
    private static final String ANIMATION_EXTENSION = "json";

    public static boolean getIsLearnedDrawer(final Context context) {
        // Returns false until setIsUserLearnedDrawer has stored a value.
        return getUiPreferences(context).getBoolean(USER_LEARNED_DRAWER, false);
    }

    public static void setIsUserLearnedDrawer(final Context context, final boolean isLearned) {
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        getUiPreferences(context).edit().putBoolean(USER_LEARNED_DRAWER, isLearned).apply();
    }

    private static SharedPreferences getUiPreferences(final Context context) {
        return context.getSharedPreferences(UI_SETTINGS, Context.MODE_PRIVATE);
    }

    public static String filePathForAnimationName(final String animationName) {
        // For example, "wave" yields "animations/wave.json"; the name is inserted as given, with
        // no escaping.
        return String.format("%s/%s.%s", ANIMATION_FOLDER, animationName, ANIMATION_EXTENSION);
    }
}
