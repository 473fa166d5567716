/*
 * Lists the robot kinds, each with a fixed numeric value; EnumFromValue maps a value back to a
 * kind, and toString names the kind from that value.
 */
package com.w2.api.engine.constants;

public enum RobotType {
    UNKNOWN(1000),
    DASH(1001),
    DOT(1002);

    private final int value;

    public static RobotType EnumFromValue(int value) {
        // Any value other than 1001 or 1002, including 1000, returns UNKNOWN.
        if(value == RobotType.DASH.value) {
            return DASH;
        }
        else if(value == RobotType.DOT.value) {
            return DOT;
        }
        else {
            return UNKNOWN;
        }
    }

    RobotType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        String result;
        switch (this.value) {
            case 1001:
                result = "DASH";
                break;
            case 1002:
                result = "DOT";
                break;
            case 1000:
            default:
                result = "UNKNOWN";
        }
        return result;
    }
}
