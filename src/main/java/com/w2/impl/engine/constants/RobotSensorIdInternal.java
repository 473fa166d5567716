package com.w2.impl.engine.constants;

import com.w2.api.engine.constants.RobotSensorId;
import com.w2.impl.engine.component.sensors.Battery;

import java.util.HashMap;
import java.util.Map;

/**
 * Sensor ids the engine uses besides the public ones, and the lookup of any sensor id by its JSON key.
 */
public class RobotSensorIdInternal extends RobotSensorId {
    public static final RobotSensorIdInternal BATTERY = new RobotSensorIdInternal(3006, Battery.class);

    private static final Map<String, RobotSensorId> BY_JSON_KEY = new HashMap<>();

    static {
        for (RobotSensorId id : new RobotSensorId[]{BUTTON_MAIN, BUTTON_1, BUTTON_2, BUTTON_3, HEAD_POSITION_PAN,
                HEAD_POSITION_TILT, MOTION_BODY_POSE, ACCELEROMETER, GYROSCOPE, DISTANCE_FRONT_LEFT_FACING,
                DISTANCE_FRONT_RIGHT_FACING, DISTANCE_BACK, ENCODER_LEFT_WHEEL, ENCODER_RIGHT_WHEEL, MICROPHONE,
                BATTERY}) {
            BY_JSON_KEY.put(String.valueOf(id.value), id);
        }
    }

    @SuppressWarnings("rawtypes")
    public RobotSensorIdInternal(int value, Class sensorClass) {
        super(value, sensorClass);
    }

    /**
     * @return The public or internal sensor id whose value is that key, or null for any other key (such as "tm").
     */
    public static RobotSensorId fromJsonKey(String jsonKey) {
        return BY_JSON_KEY.get(jsonKey);
    }
}
