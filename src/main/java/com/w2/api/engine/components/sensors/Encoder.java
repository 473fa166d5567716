package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It represents wheel encoders of TW2Mini and TW2Cellphone.
 */
public class Encoder implements RobotSensor {

    /**
     * The traveled distance in centimeters.  Positive value for forward, negative value for backward.
     */
    private double distance;

    /**
     * Corresponds to distance field in JSON data structure.
     */
    private static final String DISTANCE = "cm";

    /**
     * Creates an Encoder instance with the specified distance traveled since last communication
     * of 0 cm.
     */
    public Encoder() {
        this(0.0);
    }

    /**
     * Creates an Encoder instance with the specified distance traveled since last communication.
     *
     * @param distance
     *            The traveled distance in centimeters.
     *            Positive value for forward, negative value for backward.
     */
    public Encoder(double distance) {
        this.distance = distance;
    }

    /**
     * Returns the traveled distance since last communication.
     *
     * @return The traveled distance in centimeters.
     *         Positive value for forward, negative value for backward.
     */
    public double getDistance() {
        return distance;
    }


    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // This replaces the previous value instead of adding to it, so it holds only the
            // distance from the latest message. "cm" is required: getDouble throws JSONException
            // if it is missing, and the old value is kept.
            distance = params.getDouble(DISTANCE);
        }
    }

}
