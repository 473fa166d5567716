package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.utils.Preconditions;

/**
 * Wrapper for the BLE data which is found during BLE advertisement scans.
 *
 */
public class RobotAdvertisementData {

    /**
     * A robot whose last scan is older than this is reported as LOST by getState.
     */
    private final int MAX_NO_SCAN_INTVL_MILLIS = 5000;

    private RobotTypeInternal robotTypeInternal;
    private final BluetoothDevice device;
    private final long scanTimeMillis;
    private final int rssi;
    private final byte[] scanResult;
    private State state;

    public RobotAdvertisementData(BluetoothDevice device, int rssi, byte[] scanResult,
                                  long scanTimeMillis, RobotTypeInternal type, State state) {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(scanResult);
        this.device = device;
        this.rssi = rssi;
        this.scanTimeMillis = scanTimeMillis;
        // The array is kept as passed, and getRawScanData returns this same array.
        this.scanResult = scanResult;
        this.robotTypeInternal = type;
        this.state = state;
    }

    /**
     * @return the raw advertisement data found by the scan
     */
    public byte[] getRawScanData() {
        return scanResult;
    }

    public String getAddress() {
        return device.getAddress();
    }

    protected BluetoothDevice getDevice() {
        return device;
    }

    public int getRobotId() {
        // Derived from the address string's hashCode, so it is stable for one device, but two
        // addresses may share an id.
        return getAddress().hashCode();
    }

    public String getName() {
        return device.getName();
    }

    public long getScanTimeMillis() {
        return scanTimeMillis;
    }

    public RobotTypeInternal getRobotTypeInternal() {
        return robotTypeInternal;
    }

    public int getRssi() {
        return rssi;
    }

    public State getState() {
        // force update
        long now = System.currentTimeMillis();

        // State is recomputed on read. E.g. scanned at 10000 and read at 15001 gives 5001 > 5000,
        // so LOST. It stays LOST until setScanState changes it. scanTimeMillis must be wall-clock
        // time to compare with currentTimeMillis.
        if ((now - scanTimeMillis) > MAX_NO_SCAN_INTVL_MILLIS) {
            this.state = State.LOST;
        }

        return state;
    }

    protected State setScanState(State newState) {
        State oldState = state;
        state = newState;
        return oldState;
    }

    public boolean isSame(RobotAdvertisementData otherRobot) {
        // Identity is by address only; type, RSSI and state are ignored.
        return otherRobot == null ? false : getAddress().equals(otherRobot.getAddress());
    }

    /*
     * Represents a discovered robot's current state.
     */
    public enum State {

        /**
         * Initial state. Returned if scan has not yet determined a robot's state.
         */
        UNKNOWN,

        /**
         * The robot has not recently been seen by the scan.
         */
        LOST,

        /**
         * The robot has been recently discovered by a scan.
         */
        DISCOVERED
    }
}
