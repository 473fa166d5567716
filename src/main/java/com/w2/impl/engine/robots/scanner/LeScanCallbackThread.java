/*
 * Filters scan results on its own looper thread. A caller posts to mHandler a Message whose obj is
 * a ScanResult and whose replyTo is a Messenger. Robot advertisements are passed to RobotControl
 * under an id derived from the device address, and a RobotAdvertisementData is sent back as the
 * reply's obj; other records get no reply.
 */
package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;

import com.w2.impl.engine.robots.RobotAdvertisementData;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.logging.LoggingHelper;

/**
 * Handles scan results off the main thread: keeps only the robots' advertisements, hands each to the
 * native core and replies with the robot's RobotAdvertisementData.
 */
public class LeScanCallbackThread extends HandlerThread {
    private static final String TAG = "LeScanCallbackThread";

    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int ROBOT_COMPANY_ID = 0x5757;
    private static final int ROBOT_DATA_LENGTH = 13;

    /**
     * Null until start() has run, so messages can be posted only after that.
     */
    public Handler mHandler;

    public static class ScanResult {
        final BluetoothDevice device;
        final int rssi;
        final byte[] scanRecord;

        public ScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    public LeScanCallbackThread() {
        super(TAG);
    }

    @Override
    public synchronized void start() {
        // getLooper below blocks until the started thread has prepared its looper, so the handler
        // is bound to this thread.
        super.start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ScanResult result = (ScanResult) msg.obj;
                if (result.scanRecord == null || !isRobot(result.scanRecord)) {
                    return;
                }
                String address = result.device.getAddress();
                // The address's hashCode gives the same device the same id on every scan, so the
                // native core and getRobotTypeInternal treat it as one robot.
                int id = address.hashCode();
                RobotControl.setAdvertisementData(id, result.scanRecord, macBytes(address), false);
                RobotAdvertisementData rad = new RobotAdvertisementData(result.device, result.rssi, result.scanRecord,
                        System.currentTimeMillis(), RobotControl.getRobotTypeInternal(id), RobotAdvertisementData.State.DISCOVERED);
                try {
                    msg.replyTo.send(Message.obtain(null, 0, rad));
                } catch (RemoteException e) {
                    LoggingHelper.e(e, TAG, "Could not report scanned robot %s", address);
                }
            }
        };
    }

    // a robot's advertisement holds manufacturer data with the robot company id
    private static boolean isRobot(byte[] record) {
        // Walks length-prefixed structures, where each length byte counts the type byte plus the
        // data. The next structure therefore starts length + 1 bytes on, and a zero length ends
        // the walk. For example, length 14, type 0xFF and bytes 0x57 0x57 give company id 0x5757
        // read little-endian, and 13 data bytes pass the check.
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF;
            if ((record[i + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA && length - 1 >= ROBOT_DATA_LENGTH
                    && i + 3 < record.length
                    && ((record[i + 2] & 0xFF) | (record[i + 3] & 0xFF) << 8) == ROBOT_COMPANY_ID) {
                return true;
            }
        }
        return false;
    }

    private static byte[] macBytes(String address) {
        String[] parts = address.split(":");
        byte[] mac = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each colon-separated group is parsed as hex into one byte, so "AB" becomes 171,
            // which is stored as (byte) -85.
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }
}
