package com.w2.libraries.chrome.utils.autoConnect;

import static org.junit.Assert.assertFalse;

import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.StandInRobot;

/**
 * Auto-connect: back in the foreground, the app connects the recently connected robot that is configured.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectManagerTest extends ChromeTestBase {

    @Test
    public void connectsARecentConfiguredRobotWhenTheAppComesToTheForeground() throws Exception {
        StandInRobot dot = standIn(false, "Dot-AC"), dash = standIn(true, "Dash-AC");
        dash.colour = 0;   // not configured
        // each test has its own external storage, the helper's file manager keeps the one of the first test saving
        ReflectionHelpers.setStaticField(SharedRobotsHelper.class, "kFileManager", null);
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(dot), true);
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(dash), true);

        controller.pause().stop();   // to the background: the robots are disconnected
        waitUntil(() -> !dot.isConnected() && !dash.isConnected());
        controller.start();
        waitUntil(dot::isConnected);
        long connected = System.currentTimeMillis();
        Host.waitUntil(5000, () -> System.currentTimeMillis() > connected + 3500);   // one more 3 s search
        assertFalse(dash.isConnected());
    }
}
