package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONObject;

/**
 * Command for Dash's head-bang motion; it has no parameters.
 */
public class HeadBang implements RobotCommand {
    public HeadBang() {
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public void parseJson(JSONObject params) {
    }
}
