package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command for one robot component; its JSON goes under the command id's key in a RobotCommandSet.
 */
public interface RobotCommand {
    JSONObject toJson() throws JSONException;

    void parseJson(JSONObject json) throws JSONException;
}
