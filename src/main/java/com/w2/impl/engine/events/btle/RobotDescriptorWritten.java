/*
 * Marks a descriptor write on a robot; all fields and getters come from the shared descriptor
 * base.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattDescriptor;

import com.w2.api.engine.robots.Robot;

public class RobotDescriptorWritten extends RobotDescriptorEvent {

    public RobotDescriptorWritten(Robot robot, W2Characteristic w2Char, BluetoothGattDescriptor desc, int status) {
        super(robot, w2Char, desc, status);
    }
}
