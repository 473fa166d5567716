/*
 * Abstract base for robot GATT descriptor events, pairing the robot, the characteristic enum
 * value, the Android descriptor and an integer status, all fixed at construction. Its read and
 * written subclasses add nothing, so subscribers tell them apart only by class.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattDescriptor;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

public abstract class RobotDescriptorEvent implements RobotEvent {

    private final Robot robot;

    private final W2Characteristic w2Char;

    private final BluetoothGattDescriptor desc;
    private final int status;

    public RobotDescriptorEvent(Robot robot, W2Characteristic w2Char, BluetoothGattDescriptor desc, int status) {
        this.robot = robot;
        this.w2Char = w2Char;
        this.desc = desc;
        this.status = status;
    }

    @Override
    public Robot getRobot() {
        return this.robot;
    }

    public W2Characteristic getW2Char() {
        return w2Char;
    }

    public BluetoothGattDescriptor getDesc() {
        return desc;
    }

    public int getStatus() {
        return status;
    }
}
