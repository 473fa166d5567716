/*
 * Keeps the last battery reading parsed from a sensor JSON object. parseJson overwrites level,
 * charging state and voltage together, and the getters return whatever the latest call stored.
 * Before any call, the level is NORMAL and charging is false.
 */
package com.w2.impl.engine.component.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The robot's battery: its level, whether it is charging, and its voltage.
 */
public class Battery implements RobotSensor {
    private static final String LEVEL = "level";
    private static final String CHARGING = "chg";
    private static final String VOLTAGE = "volt";

    /** Battery levels; the value is the level's number in the sensor JSON. */
    public enum BatteryLevel {
        BATTERY_LEVEL_CRITICAL(0),
        BATTERY_LEVEL_LOW(1),
        BATTERY_LEVEL_WARNING(2),
        BATTERY_LEVEL_NORMAL(3);

        private final int value;

        BatteryLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private BatteryLevel level = BatteryLevel.BATTERY_LEVEL_NORMAL;
    private boolean charging;
    private double voltage;

    public Battery() {
    }

    public BatteryLevel getBatteryLevel() {
        return level;
    }

    public boolean getCharging() {
        return charging;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        // A null object leaves all three values as they were.
        if (params != null) {
            // The number indexes values() directly, so it depends on the constants staying in
            // order 0 to 3, and a level of 5 throws ArrayIndexOutOfBoundsException. A missing key
            // resets the level to NORMAL rather than keeping the old one.
            level = params.has(LEVEL) ? BatteryLevel.values()[params.getInt(LEVEL)] : BatteryLevel.BATTERY_LEVEL_NORMAL;
            // Any nonzero number counts as charging, and a missing key means not charging.
            charging = params.has(CHARGING) && params.getInt(CHARGING) != 0;
            voltage = params.has(VOLTAGE) ? params.getDouble(VOLTAGE) : 0;
        }
    }
}
