/*
 * Head position command that adds a time value to the inherited angle, serialized under the degree
 * and time keys.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.commands.HeadPosition;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPositionTime extends HeadPosition {
    private static final String TIME = "time";

    private double time;

    public HeadPositionTime() {
        this(0, 0);
    }

    public HeadPositionTime(double angle, double time) {
        super(angle);

        this.time = time;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("degree", getAngle());
        json.put(TIME, time);
        return json;
    }

    /**
     * A null object changes nothing. Missing keys default to 0.0, so {"degree": 30} yields angle
     * 30 and time 0. Both values are read before either is stored, so a getDouble failure on time
     * leaves the angle untouched.
     */
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            double headpos = 0.0;
            if (json.has("degree")) {
                headpos = json.getDouble("degree");
            }

            double time = 0.0;
            if (json.has(TIME)) {
                time = json.getDouble(TIME);
            }

            setAngle(headpos);
            this.time = time;
        }
    }
}
