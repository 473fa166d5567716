package com.w2.impl.engine.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInRobot;

/** Jobs 25 and 26: getting the manager, scanning, the robot lists. */
@RunWith(RobolectricTestRunner.class)
public class RobotManagerImplTest extends StandInTestBase {
    @Test
    public void bluetoothOffOrMissingGivesTheAPIException() {
        // The existing manager is kept and restored in finally, because other tests share this
        // engine singleton.
        Object kept = ReflectionHelpers.getStaticField(RobotManagerFactory.class, "instance");
        ReflectionHelpers.setStaticField(RobotManagerFactory.class, "instance", null);   // as on the app's first call
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            assertEquals(APIException.ErrorCode.BLUETOOTH_OFF, firstCallError());
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            // With Bluetooth unsupported, this error takes the place of BLUETOOTH_OFF even though
            // the adapter is still disabled.
            assertEquals(APIException.ErrorCode.BLUETOOTH_NOT_SUPPORTED, firstCallError());
            // Neither failed call may leave a manager behind in the factory.
            assertNull(RobotManagerFactory.getInstance());
        } finally {
            // Support is switched back on before the instance is restored, so later tests see a
            // normal adapter.
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
            ReflectionHelpers.setStaticField(RobotManagerFactory.class, "instance", kept);
        }
    }

    @Test
    public void aScanFindsADashAndADotAndARobotThatStopsAdvertisingIsLost() throws Exception {
        StandInRobot dash = standIn(true, "Dash-S"), dot = standIn(false, "Dot-S");
        RobotManager manager = RobotManagerFactory.getRobotManager(app);
        manager.startScan();
        waitUntil(() -> ids(manager.getAllDiscoveredRobots()).contains(dash.id())
                && ids(manager.getAllDiscoveredRobots()).contains(dot.id()));
        assertTrue(manager.isScanning());
        assertEquals(RobotType.DASH, manager.getRobot(dash.id()).getRobotType());
        assertEquals("Dot-S", manager.getRobot(dot.id()).getName());
        assertEquals(RobotType.DOT, manager.getRobot(dot.id()).getRobotType());

        // Powering the Dot off stops its advertising. It must then move to the lost list while
        // staying in the known list, and the Dash must stay discovered.
        dot.power(false);
        waitUntil(() -> ids(manager.getAllLostRobots()).contains(dot.id()));
        assertTrue(ids(manager.getAllDiscoveredRobots()).contains(dash.id()));
        assertTrue(ids(manager.getAllKnownRobots()).contains(dot.id()));
        manager.stopScan();
    }

    /**
     * Returns the error code from the manager's first call. If no APIException is thrown, fail
     * ends the test, so the return after it is never reached.
     */
    private APIException.ErrorCode firstCallError() {
        try {
            RobotManagerFactory.getRobotManager(app);
        } catch (APIException e) {
            return e.getErrorCode();
        }
        fail("no APIException");
        return null;
    }

    /**
     * Maps robots to their ids so lists can be checked with contains.
     */
    static List<Integer> ids(List<Robot> robots) {
        List<Integer> ids = new ArrayList<>();
        for (Robot r : robots) {
            ids.add(r.getRobotId());
        }
        return ids;
    }
}
