/*
 * Sets the robot's name, sent under the name key; parsing is inherited and only logs.
 */
package com.w2.impl.engine.component.commands;

import com.w2.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRobotName extends ConfigureUserSettings {
    private String robotName = "";

    public static final int MAX_ROBOT_NAME_LENGTH = 18;

    public SetRobotName() {
        this("");
    }

    /**
     * Null is rejected by Preconditions.checkNotNull. A name over 18 UTF-16 chars keeps only its
     * first 18, so a 20-char name loses its last two; shorter names pass unchanged.
     */
    public SetRobotName(String robotName) {
        Preconditions.checkNotNull(robotName, "Robot name cannot be null");

        if (robotName.length() > MAX_ROBOT_NAME_LENGTH) {
            robotName = robotName.substring(0, MAX_ROBOT_NAME_LENGTH);
        }
        this.robotName = robotName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, robotName);
        return json;
    }
}
