/*
 * Signals that a robot characteristic was read; it adds no fields, so any value must come from the
 * GATT characteristic it carries.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicRead extends RobotCharacteristicEvent {

    public RobotCharacteristicRead(Robot robot, W2Characteristic w2Char, BluetoothGattCharacteristic btChar) {
        super(robot, w2Char, btChar);
    }
}
