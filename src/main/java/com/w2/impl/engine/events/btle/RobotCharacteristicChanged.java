/*
 * Event for a changed value on a robot's characteristic, adding a copy of the new value bytes to
 * the shared characteristic event fields.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicChanged extends RobotCharacteristicEvent {
    private final byte[] newCharacteristicValue;

    public RobotCharacteristicChanged(Robot robot, W2Characteristic w2Char, BluetoothGattCharacteristic btChar, byte[] newCharacteristicValue) {
        super(robot, w2Char, btChar);
        // Cloning keeps later changes to the caller's array out of the event; a null array throws
        // here.
        this.newCharacteristicValue = newCharacteristicValue.clone();
    }

    public byte[] getNewCharacteristicValue() {
        return newCharacteristicValue;
    }
}
