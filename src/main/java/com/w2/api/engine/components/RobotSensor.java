package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor reading, read from its JSON in a sensor set. Implementations need a public no-argument constructor.
 */
public interface RobotSensor {
    void parseJson(JSONObject json) throws JSONException;
}
