/*
 * Abstract base for robot characteristic events, holding the robot, the enum name of the
 * characteristic and the Android GATT characteristic object, all fixed at construction. The read,
 * written and changed subclasses add their own detail, or none at all.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

public abstract class RobotCharacteristicEvent implements RobotEvent {

    private final Robot robot;

    private final W2Characteristic w2Char;

    private final BluetoothGattCharacteristic btChar;

    public RobotCharacteristicEvent(Robot robot, W2Characteristic w2Char, BluetoothGattCharacteristic btChar) {
        this.robot = robot;
        this.w2Char = w2Char;
        this.btChar = btChar;
    }

    @Override
    public Robot getRobot() {
        return this.robot;
    }

    public W2Characteristic getW2Char() {
        return w2Char;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return btChar;
    }
}
