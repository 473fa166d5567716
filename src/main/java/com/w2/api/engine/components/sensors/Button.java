package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buttons on TW2Mini's and TW2Cellphone's body.
 */
public class Button implements RobotSensor {
    /**
     * Current state of the button. Pressed: true, Released: false.
     */
    private boolean isPressed;

    /**
     * Corresponds to button state value in JSON data structure.
     */
    private static final String STATE = "s";

    /**
     * Constructs a Button instance with its status set to released.
     */
    public Button() {
        this(false);
    }

    /**
     * Constructs a Button instance with the specified state.
     *
     * @param state Desired state of the button.
     */
    public Button(boolean state) {
        this.isPressed = state;
    }

    /**
     * Returns the state of the button.
     *
     * @return true if the button is pressed, false otherwise.
     */
    public boolean isPressed() {
        return isPressed;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // Any nonzero value counts as pressed. A missing "s" reads as released instead of
            // keeping the old state. A non-numeric value throws JSONException.
            isPressed = params.has(STATE) && params.getInt(STATE) != 0;
        }
    }

}
