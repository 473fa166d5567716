package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to drive each of Dash's wheels at its own speed.
 */
public class BodyWheels implements RobotCommand {
    private static final String LEFT = "left_cm_s";
    private static final String RIGHT = "right_cm_s";

    /** Wheel speeds in cm/s */
    private double left, right;

    /**
     * Creates a BodyWheels command with both wheels stopped.
     */
    public BodyWheels() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LEFT, left);
        json.put(RIGHT, right);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            left = params.has(LEFT) ? params.getDouble(LEFT) : 0;
            right = params.has(RIGHT) ? params.getDouble(RIGHT) : 0;
        }
    }
}
