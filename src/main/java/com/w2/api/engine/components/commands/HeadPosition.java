package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to turn Dash's head (tilt or pan, by command id) to an angle. The angle is in radians; the JSON
 * carries it in degrees.
 */
public class HeadPosition implements RobotCommand {
    private static final String DEGREE = "degree";

    /** Head angle in radians */
    private double angle;

    /**
     * Creates a HeadPosition command for the centre position.
     */
    public HeadPosition() {
        this(0);
    }

    /**
     * @param angle Head angle in radians
     */
    public HeadPosition(double angle) {
        this.angle = angle;
    }

    /**
     * @return Head angle in radians
     */
    public double getAngle() {
        return angle;
    }

    /**
     * @param angle Head angle in radians
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DEGREE, Math.toDegrees(angle));
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            angle = Math.toRadians(params.has(DEGREE) ? params.getDouble(DEGREE) : 0);
        }
    }
}
