/*
 * Adds engine-only command ids, each pairing a number with the command class that carries it, and
 * indexes every public and internal id by its JSON key. The static block runs once when the class
 * loads, after the constants above it, and fromJsonKey only reads the finished map.
 */
package com.w2.impl.engine.constants;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.impl.engine.component.commands.ConfigureUserSettings;
import com.w2.impl.engine.component.commands.HeadPositionTime;
import com.w2.impl.engine.component.commands.HeadPositionVelocity;
import com.w2.impl.engine.component.commands.SetPower;

import java.util.HashMap;
import java.util.Map;

/**
 * Command ids the engine uses besides the public ones, and the lookup of any command id by its JSON key.
 */
public class RobotCommandIdInternal extends RobotCommandId {
    public static final RobotCommandIdInternal POWER = new RobotCommandIdInternal(1, SetPower.class);
    /**
     * Tilt and pan time share HeadPositionTime, so the class alone does not identify a command and
     * lookups go through the id.
     */
    public static final RobotCommandIdInternal HEAD_POSITION_TILT_TIME = new RobotCommandIdInternal(206, HeadPositionTime.class);
    public static final RobotCommandIdInternal HEAD_POSITION_PAN_TIME = new RobotCommandIdInternal(207, HeadPositionTime.class);
    public static final RobotCommandIdInternal HEAD_POSITION_TILT_VELOCITY = new RobotCommandIdInternal(208, HeadPositionVelocity.class);
    public static final RobotCommandIdInternal HEAD_POSITION_PAN_VELOCITY = new RobotCommandIdInternal(209, HeadPositionVelocity.class);
    public static final RobotCommandIdInternal USER_SETTINGS = new RobotCommandIdInternal(5000, ConfigureUserSettings.class);

    /**
     * Filled only by the static block below, so an id left out of its array is not found by
     * fromJsonKey even though the constant exists.
     */
    private static final Map<String, RobotCommandId> BY_JSON_KEY = new HashMap<>();

    static {
        // Static initialisers run in textual order, so this block must stay below the internal
        // constants. Placed above them, those constants would still be null here and getJsonKey
        // would throw. If two ids ever share a JSON key, the later one in this array wins.
        for (RobotCommandId id : new RobotCommandId[]{EYE_RING, LIGHT_RGB_EYE, LIGHT_RGB_LEFT_EAR, LIGHT_RGB_RIGHT_EAR,
                LIGHT_RGB_CHEST, LIGHT_MONO_TAIL, LIGHT_MONO_BUTTON_MAIN, HEAD_POSITION_TILT, HEAD_POSITION_PAN,
                BODY_LINEAR_ANGULAR, BODY_POSE, MOTOR_HEAD_BANG, BODY_WHEELS, BODY_COAST, SPEAKER, LAUNCHER_FLING,
                LAUNCHER_RELOAD, POWER, HEAD_POSITION_TILT_TIME, HEAD_POSITION_PAN_TIME, HEAD_POSITION_TILT_VELOCITY,
                HEAD_POSITION_PAN_VELOCITY, USER_SETTINGS}) {
            BY_JSON_KEY.put(id.getJsonKey(), id);
        }
    }

    @SuppressWarnings("rawtypes")
    public RobotCommandIdInternal(int value, Class commandClass) {
        super(value, commandClass);
    }

    /**
     * @return The public or internal command id with that JSON key, or null if there is none.
     */
    public static RobotCommandId fromJsonKey(String jsonKey) {
        return BY_JSON_KEY.get(jsonKey);
    }
}
