/*
 * Holds the launcher's fling power and moves it to and from JSON under "power", so a
 * RobotCommandSet can send it or read it from an animation file.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to fling the launcher accessory with a power.
 */
public class LauncherFling implements RobotCommand {
    private static final String POWER = "power";

    /** Power in range 0...1 */
    private double power;

    public LauncherFling() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(POWER, power);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // A missing key resets power to 0 instead of keeping the old value, while a null
            // object leaves it unchanged.
            power = params.has(POWER) ? params.getDouble(POWER) : 0;
        }
    }
}
