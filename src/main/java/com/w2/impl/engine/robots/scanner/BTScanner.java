/*
 * Wraps the adapter's deprecated LE scan calls around a single callback. startScan and stopScan
 * switch scanning on and off. startPeriodicScan also schedules a restart on the main looper every
 * period until stopScan removes it.
 */
package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.w2.logging.LoggingHelper;

/**
 * Starts and stops Bluetooth LE scanning; every advertisement goes to the callback.
 * A periodic scan restarts the scan each period, so that robots in range keep being reported.
 */
@SuppressWarnings("deprecation")
public class BTScanner {
    private static final String TAG = "BTScanner";

    private final BluetoothAdapter adapter;
    private final BluetoothAdapter.LeScanCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only when startLeScan reported success, and stopScan clears it.
     */
    private boolean scanning;
    private int periodMillis;

    /**
     * Restarts the scan and reschedules itself, so once posted it repeats every periodMillis until
     * removed. It does not update the scanning flag.
     */
    private final Runnable restart = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(callback);
            adapter.startLeScan(callback);
            handler.postDelayed(this, periodMillis);
        }
    };

    public BTScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
    }

    public void startScan() {
        LoggingHelper.d(TAG, "start scan");
        scanning = adapter.startLeScan(callback);
    }

    public void stopScan() {
        LoggingHelper.d(TAG, "stop scan");
        // Removing the pending restart first keeps it from switching the scan back on after this
        // stop.
        handler.removeCallbacks(restart);
        adapter.stopLeScan(callback);
        scanning = false;
    }

    public void startPeriodicScan(int periodMillis) {
        this.periodMillis = periodMillis;
        startScan();
        // Dropping any earlier restart means calling this twice does not leave two restart chains
        // running.
        handler.removeCallbacks(restart);
        handler.postDelayed(restart, periodMillis);
    }

    public boolean isScanningEnabled() {
        return scanning;
    }
}
