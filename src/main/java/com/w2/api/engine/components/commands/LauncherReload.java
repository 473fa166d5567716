/*
 * Holds the launcher's reload direction as an integer and moves it to and from JSON under
 * "direction".
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to reload the launcher accessory, turning in a direction.
 */
public class LauncherReload implements RobotCommand {
    private static final String DIRECTION = "direction";

    private int direction;

    public LauncherReload() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DIRECTION, direction);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // A missing key sets direction to 0, and a null object keeps the current value. A
            // value that cannot be read as an int throws JSONException.
            direction = params.has(DIRECTION) ? params.getInt(DIRECTION) : 0;
        }
    }
}
