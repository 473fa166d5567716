/*
 * Sets a personality animation by sending the enum's ordinal under the anim key; parsing is
 * inherited and only logs.
 */
package com.w2.impl.engine.component.commands;

import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAnimationIndex extends ConfigureUserSettings {
    private RobotPersonalityAnimationIndex animationIdx;

    public SetAnimationIndex() {
        this(RobotPersonalityAnimationIndex.NONE);
    }

    public SetAnimationIndex(RobotPersonalityAnimationIndex animIdx) {
        this.animationIdx = animIdx;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Ordinals follow declaration order in RobotPersonalityAnimationIndex, so reordering its
        // constants changes the sent value. The color key is always sent as 255 alongside it.
        json.put(ANIM, animationIdx.ordinal());
        json.put(COLOR, 255);
        return json;
    }
}
