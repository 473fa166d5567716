/*
 * Runs the firmware update as a user would: robot management searches, a tap connects an outdated
 * robot, the update dialog opens and update now is pressed. openUpdateDialog waits until the robot
 * counts as outdated and moves the main looper past the search and connection-check timers. It
 * then returns the dialog's view. tapUpdateNow checks the update-needed screen and the later
 * button's visibility, then polls a caller's condition for up to two minutes. Cases cover a full
 * success, failed transfers, firmware that does not take, the first-run video panel, a restored
 * dialog and robots that must not be offered an update.
 */
package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementHardwareUpdateRobotDialogFragment;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.RobotManagementItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.StandInRobot;

/**
 * The update a user runs: robot management finds an outdated stand-in robot, the update dialog offers the update and
 * "update now" takes the robot through DFU, the firmware image, the resource operations and the reset.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotFirmwareUpdateTest extends ChromeTestBase {
    /**
     * Two minutes: the longest tapUpdateNow waits for an update to finish or fail.
     */
    private static final long UPDATE_MS = 120000;

    @Before
    public void restartUpdateManager() {
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(System.currentTimeMillis());   // no server check
        ReflectionHelpers.setStaticField(UpdateManager.class, "sInstance", null);   // a fresh start: fresh retry counts
        UpdateManager.initialize(app);
        // The discovery dialog's static instance is cleared too, so each test opens a new one.
        ReflectionHelpers.setStaticField(RobotManagementViewDialogFragment.class, "mInstance", null);
    }

    @Test
    public void outdatedDashIsUpdatedFromTheDialogAndNotOfferedAgain() {
        StandInRobot dash = standIn(true, "Dash");
        // Firmware 1.0.0 and resource version 1 are both below what the update installs, which
        // brings the robot to 1.2.0 and resources 2.
        dash.firmware = new int[]{1, 0, 0};
        dash.resourceVersion = 1;
        View dialog = openUpdateDialog(dash);
        ProgressBar progress = dialog.findViewById(R.id.update_progress);
        // A one-element array so the lambda can keep the highest progress seen while the bar is
        // visible.
        int[] shown = {0};
        // Later is expected to be VISIBLE, meaning this update is optional; the wait ends when the
        // status shows the first completion text.
        tapUpdateNow(dialog, View.VISIBLE, () -> {
            shown[0] = Math.max(shown[0], progress.getVisibility() == View.VISIBLE ? progress.getProgress() : 0);
            return text(dialog, R.id.update_status).equals(app.getString(R.string.hardware_update_complete1));
        });

        // Above 50 shows that the bar advanced during the run.
        assertTrue("progress shown: " + shown[0], shown[0] > 50);
        assertEquals(app.getString(R.string.hardware_update_complete2), text(dialog, R.id.update_message_one));
        assertArrayEquals(new int[]{1, 2, 0}, dash.firmware);
        assertEquals(2, dash.resourceVersion);
        assertTrue(dash.files.keySet().containsAll(Arrays.asList("SYSTDASH_HI_VO", "SYSTHAPPYLAUGH")));
        // After the reset, the app's RobotImpl for the same id must be connected again, report
        // 1.2.0 and need nothing further.
        RobotImpl robot = (RobotImpl) RobotManagerFactory.getInstance().getRobot(dash.id());
        assertTrue(robot.isConnected());
        assertEquals("1.2.0", robot.getFirmwareVersion());
        assertEquals(UpdateManager.RobotUpdateOption.UPDATE_NONE,
                UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot));
    }

    @Test
    public void failedFirmwareTransferShowsTheFailureDialog() {
        StandInRobot dash = standIn(true, "Dash");
        // From 0.9.0 the update is required, so later is hidden. Failed transfers must end in the
        // failure alert with the firmware left unchanged.
        dash.firmware = new int[]{0, 9, 0};
        dash.failTransfers = true;
        tapUpdateNow(openUpdateDialog(dash), View.GONE, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_fail_message), shadowOf(failure).getMessage().toString());
        assertArrayEquals(new int[]{0, 9, 0}, dash.firmware);
    }

    @Test
    public void firstRunUpdateShowsTheCompletionTextInPlaceOfTheVideo() {
        StandInRobot dash = standIn(true, "Dash");
        dash.firmware = new int[]{1, 0, 0};
        View dialog = openUpdateDialog(dash);
        // Set after the dialog opens but before update now, so the first-run mode applies to the
        // update run.
        WWConfiguration.getInstance().setFirstUserExperience(true, app);
        WebView video = dialog.findViewById(R.id.update_video_webview);
        boolean[] loaded = {false};
        tapUpdateNow(dialog, View.VISIBLE, () -> {
            // Once the web view has a chrome client, the test reports full loading on each poll
            // until the info panel is seen hidden, then stops.
            if (!loaded[0] && shadowOf(video).getWebChromeClient() != null) {
                shadowOf(video).getWebChromeClient().onProgressChanged(video, 100);   // the video has loaded
                loaded[0] = dialog.findViewById(R.id.update_info_panel).getVisibility() == View.GONE;
            }
            return text(dialog, R.id.update_status).equals(app.getString(R.string.hardware_update_complete1));
        });

        assertTrue(loaded[0]);
        // At completion the info panel and message are shown again and the video frame is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_info_panel).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_message_one).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ftue_video_frame).getVisibility());
    }

    @Test
    public void updateDialogSavedWithTheActivityIsClosedWhenItIsRestored() throws Exception {
        RobotImpl robot = Host.connect(standIn(true, "Dash"));
        new RobotManagementHardwareUpdateRobotDialogFragment(robot)
                .show(activity.getSupportFragmentManager(), "RobotManagementHardwareUpdateRobotDialogFragment");
        shown("RobotManagementHardwareUpdateRobotDialogFragment");
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();   // saved before its stop, as before Android 9
        controller = Robolectric.buildActivity(FragmentActivity.class).setup(saved);
        activity = controller.get();
        // After the restore, the update dialog must not be shown.
        assertNull(shown("RobotManagementHardwareUpdateRobotDialogFragment"));
    }

    @Test
    public void firmwareThatDoesNotTakeShowsTheFailureDialog() {
        StandInRobot dash = standIn(true, "Dash");
        dash.firmware = new int[]{0, 9, 0};
        tapUpdateNow(openUpdateDialog(dash), View.GONE, () -> {
            // Reset on every poll, so whenever the robot reconnects after its reset it reports
            // 0.9.0 again.
            dash.firmware = new int[]{0, 9, 0};   // the robot comes back with its old firmware
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });

        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_fail_message), shadowOf(failure).getMessage().toString());
    }

    @Test
    public void robotIsCheckedWhenTheUpdateCouldNotBeCached() throws Exception {
        Files.write(new File(app.getCacheDir(), "firmware/buildInfo.json").toPath(), "{".getBytes());   // cut short
        File zip = new File(app.getCacheDir(), "firmware.zip");
        assertTrue(zip.delete() && zip.mkdir());   // and the bundled update cannot be copied
        restartUpdateManager();
        try {
            RobotImpl robot = Host.connect(standIn(true, "Dash"));
            // With no usable build info and no bundled copy, a connected robot must be reported as
            // needing nothing.
            assertEquals(UpdateManager.RobotUpdateOption.UPDATE_NONE,
                    UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot));
        } finally {
            // Removes the directory and restarts the update machinery so later tests start from a
            // working cache.
            zip.delete();
            restartUpdateManager();
        }
    }

    @Test
    public void firmwareOfARobotOnAPhoneInALanguageTheUpdateDoesNotListIsUpToDate() throws Exception {
        Locale phone = Locale.getDefault();
        // The update's build info is expected not to list French, so the firmware check must
        // answer UPDATE_NONE.
        Locale.setDefault(Locale.FRENCH);
        try {
            RobotImpl robot = Host.connect(standIn(true, "Dash"));
            assertEquals(UpdateManager.RobotUpdateOption.UPDATE_NONE,
                    UpdateManager.getInstance().getUpdateOptionForFirmware(robot));
        } finally {
            // The default locale is JVM-wide, so it is put back even when the assertion fails.
            Locale.setDefault(phone);
        }
    }

    /** Robot management: the search finds the outdated robot, a tap connects it and the update dialog opens. */
    private View openUpdateDialog(StandInRobot standIn) {
        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        waitUntil(() -> {   // advertised as outdated (its very first advertisement precedes the test's settings)
            Robot robot = RobotManagerFactory.getInstance().getRobot(standIn.id());
            return robot != null && UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource((RobotImpl) robot)
                    != UpdateManager.RobotUpdateOption.UPDATE_NONE;
        });
        skip(5000);   // the search time
        ViewGroup list = shown("RobotManagementToggleFragment").getView().findViewById(R.id.robot_view_list);
        RobotManagementItemView item = null;
        // Keeps the last item whose robot id matches the robot passed in.
        for (int i = 0; i < list.getChildCount(); i++) {
            RobotManagementItemView v = (RobotManagementItemView) list.getChildAt(i);
            item = v.getRobot().getRobotId() == standIn.id() ? v : item;
        }
        item.findViewById(R.id.robot_icon).performClick();
        // Polls until the tapped robot reports connected before the connection-check timer is run.
        waitUntil(item.getRobot()::isConnected);
        skip(4000);   // the connection check
        // The update dialog opens on its own, registered under its class name as tag.
        waitUntil(() -> shown("RobotManagementHardwareUpdateRobotDialogFragment") != null);
        return shown("RobotManagementHardwareUpdateRobotDialogFragment").getView();
    }

    /** On the "update needed" screen ("later" shown only for an optional update): "update now", then waits. */
    private void tapUpdateNow(View dialog, int later, BooleanSupplier done) {
        assertEquals(app.getString(R.string.hardware_update_needed), text(dialog, R.id.update_message_one));
        // later is the expected visibility of the later button: VISIBLE for an optional update,
        // GONE for a required one.
        assertEquals(later, dialog.findViewById(R.id.update_later).getVisibility());
        dialog.findViewById(R.id.update_now).performClick();
        Host.waitUntil(UPDATE_MS, done);
    }

    /** Lets the main looper's clock run ahead: a timer the app waits on. */
    private static void skip(long ms) {
        // idleFor advances the paused main looper's clock and runs tasks that fall due, so the
        // app's timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
