/*
 * Drives RobotManagementToggleFragment inside the test activity. The first test checks the empty
 * state: a "+" image with its label and no background, and a click on it showing a fragment tagged
 * "RobotManagementToggleFragment". It then connects a Dot with colour 5 and waits for the "+" to
 * be replaced by an avatar whose image and background come from the expected resources. The second
 * test posts ChromeDialogShow on WWEventBus and reads the fragment's dialog text view.
 */
package com.w2.libraries.chrome.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.w2.api.engine.constants.RobotType;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.WWEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInRobot;

/**
 * The robot toggle: "+" opening robot management with no robot, then each connected robot's avatar in its colour.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotManagementToggleFragmentTest extends ChromeTestBase {

    @Test
    public void showsPlusOpeningRobotManagementThenTheConnectedRobotInItsColour() throws Exception {
        RobotManagementToggleFragment toggle = new RobotManagementToggleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, toggle).commitNow();
        ViewGroup button = toggle.getView().findViewById(R.id.chrome_toggle_button);
        ImageView plus = (ImageView) button.getChildAt(0);
        // The assertions start only once the first child has its drawable.
        waitUntil(() -> plus.getDrawable() != null);
        assertEquals(2, button.getChildCount());   // the "+" and its word
        // The missing background tells the "+" apart from an avatar, which carries a coloured
        // circle behind it.
        assertNull(plus.getBackground());

        plus.performClick();
        assertNotNull(shown("RobotManagementToggleFragment"));

        StandInRobot dot = standIn(false, "Dot-T");
        dot.colour = 5;   // RED
        Host.connect(dot);
        // The avatar is a different view object, not the "+" changed in place, so the wait
        // compares identity with plus.
        waitUntil(() -> button.getChildAt(0) != plus);
        ImageView avatar = (ImageView) button.getChildAt(0);
        // getCreatedFromResId gives the resource a drawable was loaded from, so the avatar image
        // and the circle can be checked by resource id.
        assertEquals(R.drawable.chrome_avatar_dot, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_red, shadowOf(avatar.getBackground()).getCreatedFromResId());
    }

    @Test
    public void dialogShowEventShowsItsOwnMessage() {
        RobotManagementToggleFragment toggle = new RobotManagementToggleFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, toggle).commitNow();
        WWEventBus.getInstance().post(new ChromeDialogShow("Dot is ready", RobotType.DOT, 1000));
        // Only the text is checked; the RobotType and the 1000 passed with the event are not.
        assertEquals("Dot is ready", text(toggle.getView(), R.id.chrome_dialog_text));
    }
}
