/*
 * Power command that sends one State as its ordinal under the pwr key and maps a received integer
 * back to a State.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPower implements RobotCommand {
	/**
	 * Wire values are the ordinals, from OFF at 0 to RESET_PERIPHERALS at 4, so adding a constant
	 * anywhere but the end shifts existing values.
	 */
	public enum State { OFF, REBOOT_BL, REBOOT_APP, USER_DISCONNECTED, RESET_PERIPHERALS };
	
	private static final String POWER = "pwr";
    private State state = null;

    public SetPower(State state) {
        this.state = state;
    }

    public SetPower() {
        this(State.OFF);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(POWER, state.ordinal());
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // A missing key gives 0, which is OFF. Out-of-range values such as 7 or -1 also fall
            // back to OFF, while 4 maps to RESET_PERIPHERALS.
            int idx = (json.has(POWER)) ? json.getInt(POWER) : 0;

            final State[] values = State.values();
            State state = State.OFF;
            if (idx >= 0 && idx < values.length) {
            	state = values[idx];
            }
            this.state = state;
        }
    }
}
