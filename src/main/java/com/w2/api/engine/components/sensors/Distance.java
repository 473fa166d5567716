package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents readings from TW2Mini's front distance sensor.
 */
public class Distance implements RobotSensor {
    /**
     * JSON keys: "cm" for distance and "refl" for reflectance.
     */
    private static final String DISTANCE = "cm";
    private static final String REFLECTANCE = "refl";

    /**
     * Distance value in centimeters obtained.
     */
    protected double distance;

    /**
     * Obstacle reflectance value from 0 to 1. Values near 0 mean no obstacle detected. Values near 1 mean high
     * reflectivity, reflective obstacle detected.
     */
    private double reflectance;

    /**
     * Constructs a new Distance instance with zero distance and zero reflectance.
     */
    public Distance() {
        this(0, 0);
    }

    /**
     * Constructs a new Distance instance with the specified distance and reflectance values.
     *
     * @param distance
     *            Detected obstacle distance in centimeters.
     * @param reflectance
     *            Obstacle reflectance value obtained from 0 to 1. Values near 0 mean no obstacle detected. Values
     *            near 1 mean high reflectivity, reflective obstacle detected.
     */
    public Distance(double distance, double reflectance) {
        // Stored without range checks. Reflectance is described as 0 to 1 but is not clamped.
        this.distance = distance;
        this.reflectance = reflectance;
    }

    /**
     * Returns the reflectance of encountered obstacle.
     *
     * @return A value from 0 to 1. Values near 0 mean no obstacle detected. Values near 1 mean high reflectivity,
     *         reflective obstacle detected.
     */
    public double getReflectance() {
        return reflectance;
    }


    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // Missing keys reset to 0.0 instead of keeping the last reading, so an absent "refl"
            // reads as no obstacle.
            distance = params.has(DISTANCE) ? params.getDouble(DISTANCE) : 0.0;
            reflectance = params.has(REFLECTANCE) ? params.getDouble(REFLECTANCE) : 0.0;
        }
    }
}
