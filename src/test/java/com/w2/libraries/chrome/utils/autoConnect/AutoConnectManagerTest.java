package com.w2.libraries.chrome.utils.autoConnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.utils.FileManager;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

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
        // Only dot should come back: dash has no colour, so auto-connect must skip it even though
        // it was recently connected.
        dash.colour = 0;   // not configured
        // each test has its own external storage, the helper's file manager keeps the one of the first test saving
        ReflectionHelpers.setStaticField(SharedRobotsHelper.class, "kFileManager", null);
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(dot), true);
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(dash), true);

        controller.pause().stop();   // to the background: the robots are disconnected
        // Both must be disconnected before start(); otherwise a robot still connected from before
        // would pass the test without any auto-connect.
        waitUntil(() -> !dot.isConnected() && !dash.isConnected());
        controller.start();
        waitUntil(dot::isConnected);
        long connected = System.currentTimeMillis();
        // This waits 3.5 s after dot connected, with a 5 s limit. That outlasts one more 3 s
        // search, so dash would have connected by now if being unconfigured were ignored.
        Host.waitUntil(5000, () -> System.currentTimeMillis() > connected + 3500);   // one more 3 s search
        assertFalse(dash.isConnected());
    }

    @Test
    public void aRecentRobotListThatCannotBeWrittenIsReported() throws Exception {
        // Reset so the helper uses this test's external storage and not that of an earlier test.
        ReflectionHelpers.setStaticField(SharedRobotsHelper.class, "kFileManager", null);
        // mkdir returning true also proves no list was saved here yet. The folder under the list's
        // name makes the write fail.
        assertTrue(new File(new FileManager().getPath(), ".recentlyConnectedRobotsV2").mkdir());   // a folder in its place
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(standIn(false, "Dot-AC")), true);
        assertTrue(savingFailureReported());
    }

    @Test
    public void aRecentRobotListOnStorageWhereNoFolderCanBeMadeIsReported() throws Exception {
        ReflectionHelpers.setStaticField(SharedRobotsHelper.class, "kFileManager", null);
        File storage = new File(Environment.getExternalStorageDirectory(), "unusable");
        // A plain file takes the storage's place, so nothing can be created under it.
        assertTrue(storage.createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());   // storage no folder can be made in
        SharedRobotsHelper.saveConnctedRobotInfo(Host.connect(standIn(false, "Dot-AC")), true);
        assertTrue(savingFailureReported());
    }

    private static boolean savingFailureReported() {
        // A failure counts as reported only if it is logged under "LoggingHelper" with an
        // IOException attached; a bare message does not count.
        return ShadowLog.getLogsForTag("LoggingHelper").stream().anyMatch(l -> l.throwable instanceof IOException);
    }
}
