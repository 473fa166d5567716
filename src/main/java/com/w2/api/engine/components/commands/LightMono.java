package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command for a one-colour light (the tail light and the main button light).
 */
public class LightMono implements RobotCommand {
    private static final String BRIGHTNESS = "brightness";

    /** Brightness in range 0...1 */
    private double brightness;

    /**
     * Creates a LightMono command with the light off.
     */
    public LightMono() {
        this(0);
    }

    /**
     * @param brightness Brightness in range 0...1
     */
    public LightMono(double brightness) {
        this.brightness = brightness;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(BRIGHTNESS, brightness);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            brightness = params.has(BRIGHTNESS) ? params.getDouble(BRIGHTNESS) : 0;
        }
    }
}
