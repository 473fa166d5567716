package com.w2.impl.engine.robots.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.Constants;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandInRobot;

/** Job 33: file transfers to NVT1, with progress, completion, failure and cancel. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest extends StandInTestBase {
    @Test
    public void aFileSentToNvt1ArrivesWholeWithProgressAndCompletion() throws Exception {
        StandInRobot dot = standIn(false, "Dot-F");
        RobotImpl robot = Host.connect(dot);
        Host.Events events = events(EventBusFactoryInternal.getRobotInternalEventBus(dot.id()));
        byte[] sound = bytes(1000);
        robot.sendFile(sound, "USERVOICE1", TransferDestination.NVT1);
        events.await(FileTransferComplete.class);
        assertArrayEquals(sound, dot.files.get("USERVOICE1"));
        // A 1000-byte file must produce more than one progress event strictly between 0 and 100,
        // so progress is reported in several steps and not only at the ends.
        assertTrue(events.of(FileTransferProgress.class, p -> p.getPercentComplete() > 0
                && p.getPercentComplete() < 100).size() > 1);

        // The sound named "VOICE1" with prefix "USER" must play the file just stored as
        // "USERVOICE1".
        robot.sendCommandSet(RobotCommandSet.emptySet().addCommandSound(new Speaker("VOICE1", "USER")));
        waitUntil(() -> dot.sounds.contains("USERVOICE1"));

        dot.failTransfers = true;
        robot.sendFile(sound, "USERVOICE2", TransferDestination.NVT1);
        events.await(FileTransferFailed.class);
        assertFalse(dot.files.containsKey("USERVOICE2"));
    }

    @Test
    public void aCancelledTransferDoesNotBlockTheNext() throws Exception {
        StandInRobot dash = standIn(true, "Dash-F");
        RobotImpl robot = Host.connect(dash);
        Host.Events events = events(EventBusFactoryInternal.getRobotInternalEventBus(dash.id()));
        FileTransfer big = robot.sendFile(bytes(4000), "SYSTBIG", TransferDestination.NVT1);
        // The cancel is made only after some progress above 0, so it stops a transfer already
        // under way and not one still queued.
        waitUntil(() -> !events.of(FileTransferProgress.class, p -> p.getPercentComplete() > 0).isEmpty());
        big.cancelTransfer();
        byte[] small = bytes(50);
        robot.sendFile(small, "SYSTSMALL", TransferDestination.NVT1);
        events.await(FileTransferComplete.class);
        assertArrayEquals(small, dash.files.get("SYSTSMALL"));
        assertFalse(dash.files.containsKey("SYSTBIG"));
        // Exactly one completion must be posted, the small file's; the cancelled big file is never
        // stored.
        assertEquals(1, events.of(FileTransferComplete.class).size());
    }

    @Test
    public void aRefusedDescriptorReadFailsTheTransferAndTheNextOneRuns() throws Exception {
        StandInRobot dot = standIn(false, "Dot-R");
        RobotImpl robot = Host.connect(dot);
        Host.Events events = events(EventBusFactoryInternal.getRobotInternalEventBus(dot.id()));
        BluetoothGattDescriptor cccd = robot.getCharacteristic(W2Characteristic.FILE_TRANSFER_CONTROL)
                .getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID);
        // The descriptor's value is kept so it can be put back and the second transfer can run
        // normally.
        byte[] value = cccd.getValue();
        cccd.setValue(null);   // the platform refuses to read it
        robot.sendFile(bytes(50), "USERVOICE1", TransferDestination.NVT1);
        events.await(FileTransferFailed.class);
        cccd.setValue(value);
        robot.sendFile(bytes(50), "USERVOICE2", TransferDestination.NVT1);
        events.await(FileTransferComplete.class);
        // The first transfer failed before any data was stored, while the second completed after
        // the value was put back.
        assertFalse(dot.files.containsKey("USERVOICE1"));
    }

    /**
     * Fills n bytes with (byte) (i * 7 + i / 255). For example, i = 37 gives 259, stored as 3, and
     * i = 255 gives 1786, stored as 250. The i / 255 term makes bytes 256 apart differ, so a chunk
     * written at the wrong offset would fail the comparison.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + i / 255);
        }
        return b;
    }
}
