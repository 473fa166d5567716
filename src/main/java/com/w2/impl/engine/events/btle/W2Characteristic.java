/*
 * Names the Bluetooth characteristics a robot can expose and picks which set a robot type uses.
 * The two DFU types get only the two DFU characteristics, DOT and DASH get the seven non-DFU ones,
 * and any other type gets an empty array.
 */
package com.w2.impl.engine.events.btle;

import com.w2.impl.engine.constants.RobotTypeInternal;

public enum W2Characteristic {
    SHELL_CONTROL,
    SHELL_PACKET,
    DFU_CONTROL,
    DFU_PACKET,
    FILE_TRANSFER_CONTROL,
    FILE_TRANSFER_PACKET,
    COMMAND_CONTROL,
    SENSOR_1_PACKET,
    SENSOR_2_PACKET;

    private static final W2Characteristic[] NORMAL_CHARACTERISTICS = new W2Characteristic[]{
            W2Characteristic.SHELL_CONTROL,
            W2Characteristic.SHELL_PACKET,
            W2Characteristic.FILE_TRANSFER_CONTROL,
            W2Characteristic.FILE_TRANSFER_PACKET,
            W2Characteristic.COMMAND_CONTROL,
            W2Characteristic.SENSOR_1_PACKET,
            W2Characteristic.SENSOR_2_PACKET
    };

    /**
     * values() builds a new array on each call, whereas this one is built once and getValues
     * returns that same array every time.
     */
    private static final W2Characteristic[] values = W2Characteristic.values();

    public static W2Characteristic[] getValues() {
        return values;
    }

    /**
     * Switching on a null type throws a NullPointerException. DOT and DASH share the one static
     * array, so every caller for those types gets the same instance.
     */
    public static final W2Characteristic[] getCharacteristicsFor(RobotTypeInternal type) {
        W2Characteristic[] characteristics;
        switch (type) {
            case DOT_DFU:
            case DASH_DFU:
                characteristics = new W2Characteristic[]{DFU_CONTROL, DFU_PACKET};
                break;

            case DOT:
            case DASH:
                // All characteristics except the DFU ones
                characteristics = W2Characteristic.NORMAL_CHARACTERISTICS;
                break;

            default:
                characteristics = new W2Characteristic[]{};
                break;
        }
        return characteristics;
    }

    @Override
    public String toString() {
        return this.name();
    }
}
