/*
 * Exercises the robot management dialog end to end with a Dash and a Dot. It covers the search
 * messages, listing robots by name and a connection whose first GATT attempt fails and is retried.
 * It also covers disconnecting on a second tap, a search restarted when a connected robot powers
 * off, a restored notification dialog and the Bluetooth-off alert. open shows the dialog through
 * its static entry point and returns its view, and item finds a listed robot by its name label.
 * failFirstConnect swaps the device's GATT interceptor for one that fails once.
 */
package com.w2.libraries.chrome.dialogfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.StandInRobot;

/**
 * Robot management: search, the robots found, connect (retrying a failed try), disconnect, Bluetooth off.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotManagementViewDialogFragmentTest extends ChromeTestBase {

    @Test
    public void searchListsDashAndDotConnectsTheTappedOneAndASecondTapDisconnectsIt() {
        StandInRobot dash = standIn(true, "Dash-RM");
        StandInRobot dot = standIn(false, "Dot-RM");
        // Armed before the search so the very first connect to Dot-RM hits the failing
        // interceptor.
        failFirstConnect(dot);
        // Collects system-bus events from here on, so the failed first attempt can be counted
        // later.
        Host.Events events = events(EventBusFactory.getSystemBus());
        View rm = open();
        assertEquals("Looking for robots...", text(rm, R.id.rm_message));
        waitUntil(() -> item(rm, "Dash-RM") != null && item(rm, "Dot-RM") != null);
        assertEquals("Tap a robot to connect", text(rm, R.id.rm_message));

        item(rm, "Dot-RM").findViewById(R.id.robot_icon).performClick();
        assertEquals("Connecting...", text(rm, R.id.rm_message));
        // The dialog closing marks the end of the connection. Dash-RM must stay disconnected since
        // only Dot-RM was tapped.
        waitUntil(() -> shown("RobotManagementToggleFragment") == null);
        assertTrue(dot.isConnected());
        assertFalse(dash.isConnected());
        assertEquals(1, events.of(RobotConnectionFailed.class).size());

        // Reopened with Dot-RM connected: the first tap only asks for confirmation and the second
        // disconnects.
        View again = open();
        waitUntil(() -> item(again, "Dot-RM") != null);
        item(again, "Dot-RM").findViewById(R.id.robot_icon).performClick();
        assertEquals("Tap again to disconnect", text(again, R.id.rm_message));
        item(again, "Dot-RM").findViewById(R.id.robot_icon).performClick();
        waitUntil(() -> !dot.isConnected());
        // The last sound doubles as the failure message, so a mismatch shows what was played.
        assertTrue(dot.lastSound(), dot.lastSound().endsWith("TOODLES"));
    }

    @Test
    public void aSearchRestartedWhenARobotDropsRunsItsFullTime() throws Exception {
        StandInRobot dash = standIn(true, "Dash-RS");
        Host.connect(dash);
        View rm = open();
        // Timeline: the robot powers off 2 s into the search. A restarted search counted from the
        // first start would end at 5 s. At 6 s it must still be searching, because its 5 s run
        // from the drop and it ends at about 7 s.
        long start = System.currentTimeMillis();
        Host.waitUntil(3000, () -> System.currentTimeMillis() > start + 2000);
        dash.power(false);   // RobotDisconnected restarts the search: its 5 s count from here
        Host.waitUntil(5000, () -> System.currentTimeMillis() > start + 6000);
        assertEquals("Looking for robots...", text(rm, R.id.rm_message));
        // Finally the restarted search ends and the message moves on.
        waitUntil(() -> !text(rm, R.id.rm_message).equals("Looking for robots..."));
    }

    @Test
    public void notificationSavedWithTheActivityIsRestoredAndClosesOnYes() {
        new NotificationDialogFragment(v -> { }).show(activity.getSupportFragmentManager(), "notification");
        shown("notification");
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();   // saved before its stop, as before Android 9
        // Building the new activity from the saved bundle lets the fragment manager re-create the
        // notification. The yes button of the restored copy must still close it.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup(saved);
        activity = controller.get();
        shown("notification").getView().findViewById(R.id.dialog_yes).performClick();
        assertNull(shown("notification"));
    }

    @Test
    public void bluetoothOffShowsTheBluetoothDialog() {
        // With the default adapter reported as disabled, opening robot management is expected to
        // show an alert titled Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bluetooth is off", shadowOf(dialog).getTitle().toString());
    }

    private View open() {
        RobotManagementViewDialogFragment.showRobotDiscoveryDialog(activity);
        // The dialog is registered under the tag RobotManagementToggleFragment, not its class
        // name.
        return this.<RobotManagementViewDialogFragment>shown("RobotManagementToggleFragment").getView();
    }

    /** The list item of the robot with the name, null if not listed. */
    private static View item(View rm, String name) {
        // Compares the name label of each child in order and returns the first match. Rows not yet
        // added make it return null, which callers poll on.
        ViewGroup list = rm.findViewById(R.id.robot_view_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.selected_item_name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The robot's first connection attempt fails as Android's GATT error 133 does; the next ones reach it. */
    private static void failFirstConnect(StandInRobot robot) {
        // The device is looked up by the robot's MAC so the interceptor affects this robot only.
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(robot.mac));
        ShadowBluetoothDevice.BluetoothGattConnectionInterceptor robotSide =
                ReflectionHelpers.getField(device, "bluetoothGattConnectionInterceptor");
        device.setGattConnectionInterceptor(gatt -> {
            // Restoring the saved interceptor first makes the failure happen once; the next
            // connect attempt goes through it.
            device.setGattConnectionInterceptor(robotSide);
            // Posted to the main looper instead of called inside the interceptor, so the app
            // receives the failure after its connect call has returned.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
    }
}
