/*
 * Checks two app-wide reactions to robots. A connected Dash reporting battery level 1 brings up an
 * alert with the robot's name in the title. Recreating the activity and then pausing and stopping
 * it disconnects a connected robot.
 */
package com.w2.libraries.chrome.flurry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandInRobot;

/**
 * The app's robot events: a low battery reported by a connected robot shows the low-battery dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WWApplicationTest extends ChromeTestBase {

    @Test
    public void aLowBatteryShowsTheLowBatteryDialog() throws Exception {
        StandInRobot dash = standIn(true, "Dash-LB");
        Host.connect(dash);
        // Set after connecting; the alert appears asynchronously, so the test first polls for any
        // alert dialog.
        dash.batteryLevel = 1;
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dash-LB has a low battery", shadowOf(dialog).getTitle().toString());
        assertEquals("Please charge your robot soon.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void leavingTheAppAfterARotationDisconnectsTheRobots() throws Exception {
        RobotImpl robot = Host.connect(standIn(true, "Dash-R"));
        controller.recreate();   // the device rotated
        // Only pause and stop, with no destroy: leaving the app must disconnect the robot even
        // after the activity was recreated.
        controller.pause().stop();
        waitUntil(() -> !robot.isConnected());
    }
}
