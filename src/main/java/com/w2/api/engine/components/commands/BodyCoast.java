package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONObject;

/**
 * Command to let Dash's wheels coast; it has no parameters.
 */
public class BodyCoast implements RobotCommand {
    public BodyCoast() {
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public void parseJson(JSONObject params) {
    }
}
