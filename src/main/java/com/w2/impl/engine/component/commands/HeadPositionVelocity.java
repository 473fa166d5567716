/*
 * Robot command carrying one angular speed, written and read under the angular_cm_s key.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPositionVelocity implements RobotCommand {
    // Name the JSON fields
    private static final String ANGULAR_SPEED = "angular_cm_s";

    private double angular_speed;

    public HeadPositionVelocity() {
        this(0);
    }

    public HeadPositionVelocity(double angular_speed) {
        this.angular_speed = angular_speed;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ANGULAR_SPEED, angular_speed);
        return json;
    }

    /**
     * Null leaves the current speed; a missing key resets it to 0.0 rather than keeping the old
     * value.
     */
    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            this.angular_speed = (json.has(ANGULAR_SPEED)) ? json.getDouble(ANGULAR_SPEED) : 0.0;
        }
    }

}
