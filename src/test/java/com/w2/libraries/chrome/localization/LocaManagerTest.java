/*
 * Checks LocaManager formatting with only the .po bundled in the app. formatSng fills a resource
 * string with an argument, and formatPlr picks the singular or plural form from the count. A
 * language with no .po falls back to the app's own string.
 */
package com.w2.libraries.chrome.localization;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Texts through the bundled .po: a string with its argument, and the plural form the count picks.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaManagerTest {

    @Test
    public void translatesThroughTheBundledPoAndItsPluralForms() {
        Application app = RuntimeEnvironment.getApplication();
        LocaManager loca = LocaManager.getInstance();
        loca.setCurrentLang("en");   // nothing downloaded in this run: the bundled .po
        assertEquals("Dash has a low battery", loca.formatSng(app, R.string.battery_low_title, "Dash"));
        // The singular string serves as the key. formatPlr takes the count as its first argument
        // to choose the form and fills the text with the remaining arguments.
        String devices = app.getString(R.string.new_robot_connection_not_allowed_single);
        assertEquals("Your Pixel can connect to 1 robot at a time.", loca.formatPlr(1, devices, "Pixel", 1));
        // With a count of 2 the plural form is chosen, turning robot into robots.
        assertEquals("Your Pixel can connect to 2 robots at a time.", loca.formatPlr(2, devices, "Pixel", 2));
    }

    @Test
    public void pluralsOfALanguageWithoutPoFileUseTheAppsText() {
        Application app = RuntimeEnvironment.getApplication();
        LocaManager loca = LocaManager.getInstance();
        loca.setCurrentLang("fr");   // no .po for it
        String devices = app.getString(R.string.new_robot_connection_not_allowed_single);
        assertEquals("Your Pixel can connect to 1 robot at a time.", loca.formatPlr(1, devices, "Pixel", 1));
        // Restores English because the LocaManager singleton outlives this test.
        loca.setCurrentLang("en");
    }
}
