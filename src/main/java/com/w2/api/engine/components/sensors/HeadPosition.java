package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents TW2Mini's camera position in robot's head.
 */
public class HeadPosition implements RobotSensor {

    /**
     * Pan angle value.
     */
    private double angle;

    /**
     * Corresponds to pan angle parameter in JSON data structure.
     */
    private static final String ANGLE = "ang";

    /**
     * Creates a HeadPosition instance with the specified pan angle value.
     *
     * @param angle
     *            Pan angle of the head.
     */
    public HeadPosition(double angle) {
        this.angle = angle;
    }

    /**
     * Creates a HeadPosition instance with pan angle set to 0.
     */
    public HeadPosition() {
        this(0.0);
    }

    /**
     * Returns the pan angle of the head.
     *
     * @return Pan angle of TW2Mini camera.
     */
    public double getAngle() {
        return angle;
    }


    @Override
    public void parseJson(JSONObject params) throws JSONException {
        // A missing "ang" keeps the previous angle. Distance and Microphone instead reset absent
        // fields to defaults.
        if (params != null && params.has(ANGLE)) {
            angle = params.getDouble(ANGLE);
        }
    }
}
