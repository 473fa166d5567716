package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to drive Dash's body with a linear speed and a turning speed.
 */
public class BodyLinearAngular implements RobotCommand {
    private static final String LINEAR = "linear_cm_s";
    private static final String ANGULAR = "angular_rad_s";

    /** Forward speed in cm/s */
    private double linear;
    /** Turning speed in rad/s */
    private double angular;

    /**
     * Creates a BodyLinearAngular command that stops the body.
     */
    public BodyLinearAngular() {
        this(0, 0);
    }

    /**
     * @param linear  Forward speed in cm/s
     * @param angular Turning speed in rad/s
     */
    public BodyLinearAngular(double linear, double angular) {
        this.linear = linear;
        this.angular = angular;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LINEAR, linear);
        json.put(ANGULAR, angular);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            linear = params.has(LINEAR) ? params.getDouble(LINEAR) : 0;
            angular = params.has(ANGULAR) ? params.getDouble(ANGULAR) : 0;
        }
    }
}
