package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Command for the ring of 12 LEDs around the eye: a brightness and the LEDs that are on, or a named animation
 * (such as "swirl"). LED 0 is at 12 o'clock, then clockwise; in JSON the LEDs are a bitmask (bit i = LED i).
 */
public class EyeRing implements RobotCommand {
    private static final int LED_COUNT = 12;

    private static final String ANIMATION = "animation";
    private static final String BRIGHTNESS = "brightness";
    private static final String LEDS = "leds";

    private String animation;
    private double brightness;
    private boolean[] leds;

    /**
     * Creates an EyeRing command with all LEDs off.
     */
    public EyeRing() {
        this(0, new boolean[LED_COUNT]);
    }

    /**
     * @param brightness Brightness in range 0...1
     * @param leds       Which LEDs are on, LED 0 at 12 o'clock, clockwise (missing ones are off)
     */
    public EyeRing(double brightness, boolean[] leds) {
        this.brightness = brightness;
        this.leds = Arrays.copyOf(leds, LED_COUNT);
    }

    /**
     * Plays a named animation on the ring at full brightness.
     */
    public EyeRing(String animation) {
        this(1, new boolean[LED_COUNT]);
        Arrays.fill(leds, true);
        this.animation = animation;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (animation != null) {
            json.put(ANIMATION, animation);
        }
        int mask = 0;
        for (int i = 0; i < LED_COUNT; i++) {
            mask |= leds[i] ? 1 << i : 0;
        }
        json.put(BRIGHTNESS, brightness);
        json.put(LEDS, mask);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            animation = params.has(ANIMATION) ? params.getString(ANIMATION) : null;
            brightness = params.has(BRIGHTNESS) ? params.getDouble(BRIGHTNESS) : 0;
            final int mask = params.has(LEDS) ? params.getInt(LEDS) : 0;
            for (int i = 0; i < LED_COUNT; i++) {
                leds[i] = (mask & (1 << i)) != 0;
            }
        }
    }
}
