package com.w2.api.engine.operators;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.logging.LoggingHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Commands to send to a robot at once, at most one per command id. Its JSON is keyed by the ids' JSON keys:
 * { "102": {"r":1,"g":0,"b":0}, "300": {"file":"SYSTHORN","volume":0.7} }.
 */
public class RobotCommandSet {
    private static final String TAG = "RobotCommandSet";

    /** Commands by their id's JSON key, in the order they were added */
    private final Map<String, RobotCommand> commands = new LinkedHashMap<>();

    /**
     * @return A new set without commands.
     */
    public static RobotCommandSet emptySet() {
        return new RobotCommandSet();
    }

    /**
     * Adds a command, replacing the one with the same id.
     *
     * @return This set.
     */
    public RobotCommandSet addCommand(RobotCommandId id, RobotCommand command) {
        commands.put(id.getJsonKey(), command);
        return this;
    }

    public RobotCommandSet addCommandSound(Speaker speaker) {
        return addCommand(RobotCommandId.SPEAKER, speaker);
    }

    public RobotCommandSet addCommandLeftEarLight(LightRGB light) {
        return addCommand(RobotCommandId.LIGHT_RGB_LEFT_EAR, light);
    }

    public RobotCommandSet addCommandRightEarLight(LightRGB light) {
        return addCommand(RobotCommandId.LIGHT_RGB_RIGHT_EAR, light);
    }

    public RobotCommandSet addCommandLeftAndRightEarLight(LightRGB left, LightRGB right) {
        return addCommandLeftEarLight(left).addCommandRightEarLight(right);
    }

    public RobotCommandSet addCommandChestLight(LightRGB light) {
        return addCommand(RobotCommandId.LIGHT_RGB_CHEST, light);
    }

    public RobotCommandSet addCommandEyeRing(EyeRing eyeRing) {
        return addCommand(RobotCommandId.EYE_RING, eyeRing);
    }

    public RobotCommandSet addCommandMainButtonLight(LightMono light) {
        return addCommand(RobotCommandId.LIGHT_MONO_BUTTON_MAIN, light);
    }

    public RobotCommandSet addCommandTailLight(LightMono light) {
        return addCommand(RobotCommandId.LIGHT_MONO_TAIL, light);
    }

    public RobotCommandSet addCommandBodyLinearAngular(BodyLinearAngular move) {
        return addCommand(RobotCommandId.BODY_LINEAR_ANGULAR, move);
    }

    public RobotCommandSet addCommandHeadPositionTiltAndPan(HeadPosition tilt, HeadPosition pan) {
        return addCommand(RobotCommandId.HEAD_POSITION_TILT, tilt).addCommand(RobotCommandId.HEAD_POSITION_PAN, pan);
    }

    /**
     * Adds the other set's commands to this one; where both have a command for an id, the other's wins.
     */
    public void merge(RobotCommandSet other) {
        commands.putAll(other.commands);
    }

    /**
     * @return The set's JSON; a command whose JSON cannot be written is left out (and logged).
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, RobotCommand> entry : commands.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue().toJson());
            } catch (JSONException e) {
                LoggingHelper.e(e, TAG, "Cannot write command %s", entry.getKey());
            }
        }
        return json;
    }

    /**
     * Reads a set from its JSON; keys that are no known command id are skipped.
     */
    public static RobotCommandSet fromJson(JSONObject json) throws JSONException {
        RobotCommandSet set = emptySet();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            RobotCommandId id = RobotCommandId.fromJsonKey(key);
            if (id == null) {
                LoggingHelper.w(TAG, "Skipping unknown command id %s", key);
                continue;
            }
            try {
                RobotCommand command = (RobotCommand) id.getCommandClass().newInstance();
                command.parseJson(json.getJSONObject(key));
                set.addCommand(id, command);
            } catch (InstantiationException | IllegalAccessException e) {
                LoggingHelper.e(e, TAG, "Cannot create command %s", key);
            }
        }
        return set;
    }
}
