package com.w2.impl.engine.robots.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.StandInTestBase;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Host;
import standin.StandInRobot;

/** Job 34: reboot to DFU and back, reconnecting through RobotAutoConnectWorker, with a firmware image between. */
@RunWith(RobolectricTestRunner.class)
public class RobotAutoConnectWorkerTest extends StandInTestBase {
    @Test
    public void rebootToDfuAndBackReconnectsThroughTheWorker() throws Exception {
        StandInRobot dash = standIn(true, "Dash-R");
        dash.firmware = new int[]{1, 0, 0};
        RobotImpl robot = Host.connect(dash);
        Host.Events events = events(EventBusFactory.getRobotEventBus(dash.id()),
                EventBusFactoryInternal.getRobotInternalEventBus(dash.id()));

        robot.rebootToFirmwareMode(true);
        // The count and the DFU flag are checked together, so the wait ends only after the
        // reconnection that entered firmware mode.
        waitUntil(() -> events.of(RobotConnected.class).size() == 1 && robot.isDFU());
        robot.sendFile(Arrays.copyOf("WWFW DASH 1.2.0 2\n".getBytes(StandardCharsets.US_ASCII), 256), "dfu_dash",
                TransferDestination.DFU);
        events.await(FileTransferComplete.class);

        robot.rebootToAppMode(true);
        waitUntil(() -> events.of(RobotConnected.class).size() == 2 && !robot.isDFU());
        assertEquals("1.2.0", robot.getFirmwareVersion());
        assertArrayEquals(new int[]{1, 2, 0}, dash.firmware);
    }
}
