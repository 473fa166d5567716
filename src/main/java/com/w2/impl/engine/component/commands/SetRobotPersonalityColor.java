/*
 * Sets a personality color by sending the enum's ordinal under the color key; it works like
 * SetAnimationIndex with the two keys swapped.
 */
package com.w2.impl.engine.component.commands;

import com.w2.impl.engine.constants.RobotPersonalityColorIndex;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRobotPersonalityColor extends ConfigureUserSettings {
    private RobotPersonalityColorIndex colorIdx;

    public SetRobotPersonalityColor() {
        this(RobotPersonalityColorIndex.NONE);
    }

    public SetRobotPersonalityColor(RobotPersonalityColorIndex personalityColorIdx) {
        this.colorIdx = personalityColorIdx;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The ordinal depends on constant order in RobotPersonalityColorIndex. The anim key always
        // goes out as 255, the way SetAnimationIndex fills color.
        json.put(COLOR, colorIdx.ordinal());
        json.put(ANIM, 255);
        return json;
    }
}
