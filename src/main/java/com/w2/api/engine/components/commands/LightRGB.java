package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents command to control with RGB lights of TW2Mini and TW2Cellphone.
 */
public class LightRGB implements RobotCommand {
    /** Corresponds to red LED's brightness */
    private double r;
    /** Corresponds to green LED's brightness */
    private double g;
    /** Corresponds to blue LED's brightness */
    private double b;

    /** Corresponds to "r" value in command message */
    private static final String RED = "r";
    /** Corresponds to "g" value in command message */
    private static final String GREEN = "g";
    /** Corresponds to "b" value in command message */
    private static final String BLUE = "b";

    /**
     * Creates a new LightRGB instance with all lights off.
     */
    public LightRGB() {
        // All three channels start at 0, which is the off state.
        this(0, 0, 0);
    }

    /**
     * Creates a new LightRGB instance.
     *
     * @param r Initial brightness of Red LED in range 0...1
     * @param g Initial brightness of Green LED in range 0...1
     * @param b Initial brightness of Blue LED in range 0...1
     */
    public LightRGB(double r, double g, double b) {
        // Values are stored as given here. Only the setters and parseJson clamp them into
        // 0.0...1.0.
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Gets red LED's brightness in 0.0...1.0 range.
     *
     * @return The brightness of the red LED.
     */
    public double getRed() {
        return r;
    }

    /**
     * Sets red LED's brightness.
     *
     * @param r
     *            The brightness of the red LED in 0.0...1.0 range.
     */
    public void setRed(double r) {
        // Out-of-range values are clamped, not rejected: 1.7 becomes 1.0 and -0.2 becomes 0.0.
        // Green and blue below follow the same rule.
        this.r = Math.max(0.0, Math.min(1.0, r));
    }

    /**
     * Gets green LED's brightness in 0...1 range.
     *
     * @return The brightness of the green LED
     */
    public double getGreen() {
        return g;
    }

    /**
     * Sets green LED's brightness.
     *
     * @param g
     *            The brightness of the green LED in 0.0...1.0 range.
     */
    public void setGreen(double g) {
        this.g = Math.max(0.0, Math.min(1.0, g));
    }

    /**
     * Gets blue LED's brightness in 0.0...1.0 range.
     *
     * @return The brightness of the blue LED.
     */
    public double getBlue() {
        return b;
    }

    /**
     * Sets blue LED's brightness.
     *
     * @param b
     *            The brightness of the blue LED in 0.0...1.0 range.
     */
    public void setBlue(double b) {
        this.b = Math.max(0.0, Math.min(1.0, b));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The keys are the single letters "r", "g" and "b", and the values go out exactly as
        // stored.
        json.put(RED, r);
        json.put(GREEN, g);
        json.put(BLUE, b);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // All three values are read before any setter runs, so a non-numeric entry throws
            // JSONException with no channel changed. A missing key turns that channel off instead
            // of keeping its previous brightness.
            final double r = params.has(RED) ? params.getDouble(RED) : 0;
            final double g = params.has(GREEN) ? params.getDouble(GREEN) : 0;
            final double b = params.has(BLUE) ? params.getDouble(BLUE) : 0;
            setRed(r);
            setGreen(g);
            setBlue(b);
        }
    }
}
