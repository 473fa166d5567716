/*
 * Keeps the acceleration reading parsed from a sensor set's JSON and exposes its three axes
 * through getters. Only parseJson changes the values.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acceleration of the robot's body along its x, y and z axes, in g.
 */
public class Accelerometer implements RobotSensor {
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";

    private double x, y, z;

    /**
     * RobotSensor implementations need a public no-argument constructor. All axes start at 0 until
     * parseJson runs.
     */
    public Accelerometer() {
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        // Each missing axis becomes 0, so a partial reading such as {"z":1} gives x=0, y=0, z=1.
        if (params != null) {
            x = params.has(X) ? params.getDouble(X) : 0;
            y = params.has(Y) ? params.getDouble(Y) : 0;
            z = params.has(Z) ? params.getDouble(Z) : 0;
        }
    }
}
