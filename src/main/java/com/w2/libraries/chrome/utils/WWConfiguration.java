/*
 * Holds app-wide configuration. A process-wide singleton wraps the default SharedPreferences,
 * which store the last update-check time and the first-run flag. Static helpers cover greeting
 * animations, the application name and server URL rewriting. `initialize` must run once with a
 * Context before `getInstance` returns anything but null; the static helpers need no instance.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.libraries.chrome.R;

import java.util.Arrays;

/**
 * Wonder workshop's chrome configuration.
 * This class contains constant data and methods useful in multiple places within the application,
 * as well as the instance to this chrome's main shared preferences object.
 *
 */

public class WWConfiguration
{
    private static final String LAST_UPDATE_CHECK_TIME = "UPDATE_CHECK_TIME";
    private static final String LAST_ROBOT_UPDATE_VERSION_MAJOR = "UPDATE_VERSION_MAJOR";
    private static final String LAST_ROBOT_UPDATE_VERSION_MINOR = "UPDATE_VERSION_MINOR";
    private static final String LAST_ROBOT_UPDATE_VERSION_SUBMINOR = "UPDATE_VERSION_SUBMINOR";
    private static final String kLastResourceVersion = "UPDATE_LAST_RESOURCE_VERSION";
    private static final int kInvalidResourceVersion = -1;
    private static final String SERVER_URL = "ww.server";

    /**
     * Six drawables are listed, but `getGreetingAnimationImages` hands out only the first three.
     */
    private static final int[] GREETING_ANIMATION_IMAGES = {
            R.drawable.chrome_customize_personality_anim_1_hi,
            R.drawable.chrome_customize_personality_anim_2_wee,
            R.drawable.chrome_customize_personality_anim_3_woohoo,
            R.drawable.chrome_customize_personality_anim_4_bragging,
            R.drawable.chrome_customize_personality_anim_5_dizzy,
            R.drawable.chrome_customize_personality_anim_6_sing};

    /**
     * Slot order matches the index computed in `animationNameForGreeting`; slot 0 is also the
     * fallback greeting for unlisted animation values.
     */
    private static final String[] GREETING_ANIMATION_NAMES_DASH = {
            "dash_happy_greeting1",
            "dash_happy_greeting2",
            "dash_happy_greeting3"
    };

    private static final String[] GREETING_ANIMATION_NAMES_DOT = {
            "dot_happy_spark_behavior_greeting",
            "dot_happy_spark_behavior_laughing",
            "dot_happy_spark_behavior_celebration"
    };

    /**
     * Filled with one name from the arrays above; for example, `dash_happy_greeting2` gives
     * `animations/dash_happy_greeting2.json`.
     */
    private static final String ANIMATION_NAME_FORMAT_STRING = "animations/%s.json";

    private static String applicationName;

    private static WWConfiguration instance;

    private static String KEY_FIRST_TIME_USER_EXPERIENCE = "first_time_user_experience";

    private SharedPreferences mPreferences;

    public static void initialize(Context context)
    {
        // Only the first call creates the instance, so later calls and their Contexts are ignored.
        if (instance == null)
        {
            instance = new WWConfiguration(context);
        }
    }

    synchronized public static String getApplicationName()
    {
        return WWConfiguration.applicationName;
    }

    synchronized public static void setApplicationName(String applicationName)
    {
        WWConfiguration.applicationName = applicationName;
    }

    public static int[] getGreetingAnimationImages()
    {
        // Returns a new three-element array holding images 0 to 2, so callers can change it
        // without touching the table; its order lines up with the three values from
        // `getGreetingAnimationValues`.
        return Arrays.copyOfRange(GREETING_ANIMATION_IMAGES, 0, 3);
    }

    public static RobotPersonalityAnimationIndex[] getGreetingAnimationValues()
    {
        return new RobotPersonalityAnimationIndex[] {
                RobotPersonalityAnimationIndex.ANIMATION_1,
                RobotPersonalityAnimationIndex.ANIMATION_2,
                RobotPersonalityAnimationIndex.ANIMATION_3 };
    }

    public static String animationNameForGreeting(RobotType robotType, RobotPersonalityAnimationIndex animationIndex)
    {
        String animationFileName = null;
        int index;
        // A null `animationIndex` throws `NullPointerException` at this switch.
        switch (animationIndex)
        {
            case ANIMATION_1:
            case ANIMATION_2:
            case ANIMATION_3:
                // The slot is the constant's declaration position minus one; a constant declared
                // first in its enum would give -1, which the check below turns into a null result.
                index = animationIndex.ordinal() - 1;
                break;
            default:
                // Any other animation falls back to the first greeting
                index = 0;
                break;
        }
        if (index >= 0)
        {
            // Any type other than DOT, including null, gets the Dash names; for example, DOT with
            // slot 2 yields `animations/dot_happy_spark_behavior_celebration.json`.
            String[] animationNames = robotType == RobotType.DOT ?
                    GREETING_ANIMATION_NAMES_DOT : GREETING_ANIMATION_NAMES_DASH;
            animationFileName = String.format(ANIMATION_NAME_FORMAT_STRING, animationNames[index]);
        }

        return animationFileName;
    }

    /** The server URL: its scheme and host replaced by the system property ww.server when set (a stand-in server). */
    public static String serverUrl(String url)
    {
        String server = System.getProperty(SERVER_URL);
        // When the property is set, the leading http or https scheme plus host (everything up to
        // the next slash) is swapped for the property value and the path is kept; a URL without
        // that prefix comes back unchanged. The value acts as a regex replacement string, so a `$`
        // or backslash in it is treated specially.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static WWConfiguration getInstance()
    {
        // Null until `initialize` has run.
        return instance;
    }

    private WWConfiguration(Context context)
    {
        // All preference getters and setters below read and write this app-wide default file.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private WWConfiguration()
    {
    }

    // Wonder Workshop application version management

    public long getLastUpdateCheckTimeMS()
    {
        // Zero when no check time has been stored yet.
        return mPreferences.getLong(LAST_UPDATE_CHECK_TIME, 0);
    }

    public void setLastUpdateCheckTimeMS(long timeMS)
    {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putLong(LAST_UPDATE_CHECK_TIME, timeMS);
        // `apply` updates the in-memory value at once and writes to disk in the background.
        e.apply();
    }

    public void setFirstUserExperience(boolean firstTimeExperience, Context context)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_FIRST_TIME_USER_EXPERIENCE, firstTimeExperience);
        editor.apply();
    }

    public boolean getFirstTimeUserExperience()
    {
        // Defaults to true, so a fresh install reports first-time use until
        // `setFirstUserExperience` stores false.
        return mPreferences.getBoolean(KEY_FIRST_TIME_USER_EXPERIENCE, true);
    }
}
