/*
 * Signals a write to a robot characteristic, carrying the base event fields plus the integer
 * status given by the caller, which is kept unchanged.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicWritten extends RobotCharacteristicEvent {
    private final int status;

    public RobotCharacteristicWritten(Robot robot, W2Characteristic w2Char, BluetoothGattCharacteristic btChar, int status) {
        super(robot, w2Char, btChar);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
