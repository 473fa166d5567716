package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to move Dash's body to a pose (position in cm, heading in degrees) within a time in seconds.
 */
public class BodyPose implements RobotCommand {
    private static final String X = "x";
    private static final String Y = "y";
    private static final String DEGREE = "degree";
    private static final String TIME = "time";

    private double x, y, degree, time;

    /**
     * Creates a BodyPose command for the origin pose.
     */
    public BodyPose() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(X, x);
        json.put(Y, y);
        json.put(DEGREE, degree);
        json.put(TIME, time);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            x = params.has(X) ? params.getDouble(X) : 0;
            y = params.has(Y) ? params.getDouble(Y) : 0;
            degree = params.has(DEGREE) ? params.getDouble(DEGREE) : 0;
            time = params.has(TIME) ? params.getDouble(TIME) : 0;
        }
    }
}
