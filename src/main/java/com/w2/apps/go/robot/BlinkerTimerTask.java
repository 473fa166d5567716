/*
 * Drives the robot's ear and chest lights from a timer thread, one light update per run. Each tick
 * reads the blink type and colors, which the owning blinker may change at any time through the
 * volatile fields. It then picks a constant, alternating or sine-modulated pattern and sends the
 * result through the shared robot holder. The tick counter grows after every run and decides both
 * the pulse side and the sine phase.
 */
package com.w2.apps.go.robot;

import android.graphics.Color;

import com.w2.logging.LoggingHelper;

import java.util.TimerTask;

class BlinkerTimerTask extends TimerTask {

    private static final String TAG = "blinkTimerTask";
    /**
     * Volatile, so changes pushed by the owning blinker are seen by the timer thread on its next
     * tick.
     */
    protected volatile int mChestColor = 0;
    protected volatile int mEarColor = 0;
    protected volatile LightsBlinker.BlinkType mBlinkType = LightsBlinker.BlinkType.Off;
    /**
     * Set once before scheduling; the sine phase uses it to turn the tick count into elapsed
     * milliseconds.
     */
    protected long mTickPeriodMs = 0;
    private long mtickCount = 0;

    @Override
    public void run() {
        switch (mBlinkType) {
            case Constant:
                RobotHolder.getInstance().setEarChestLights(mEarColor, mChestColor);
                break;
            case Pulse:
                applyLightsPulse();
                break;
            case Sine:
                applyLightsSine();
                break;
            default:
                LoggingHelper.e(TAG, "unhandled blinkType: " + mBlinkType.toString());
                break;
        }
        mtickCount++;
    }

    private void applyLightsPulse() {
        // Even ticks light only the ears and odd ticks only the chest, so at a 500 ms period each
        // side is lit for half a second in turn.
        if (mtickCount % 2 == 0) {
            RobotHolder.getInstance().setEarChestLights(mEarColor, 0);
        } else {
            RobotHolder.getInstance().setEarChestLights(0, mChestColor);
        }
    }

    private void applyLightsSine() {
        final double twoPi = 2 * Math.PI;
        // phase angle of a one-second sine wave at the elapsed time of the current tick
        double mSineTimeInPeriod = (twoPi * ((double) mTickPeriodMs * mtickCount)) / LightsBlinker.SINE_PERIOD_MS;
        // The sine is shifted from -1..1 into a 0..1 brightness factor. For example, at 60 ms
        // ticks, tick 5 is 300 ms, which gives a phase of 0.6π and an ear factor of about 0.976;
        // with the quarter-turn shift, the chest factor is about 0.345.
        double earVal = (0.5 * Math.sin(mSineTimeInPeriod)) + 0.5;
        double chestVal = (0.5 * Math.sin(LightsBlinker.SINE_PHASE_SHIFT + mSineTimeInPeriod)) + 0.5;
        int earSineColor = modulateColor(mEarColor, earVal);
        int chestSineColor = modulateColor(mChestColor, chestVal);
        RobotHolder.getInstance().setEarChestLights(earSineColor, chestSineColor);
    }

    private int modulateColor(int color, double val) {
        // Each channel is scaled and truncated toward zero, so red 200 at 0.976 becomes 195; the
        // input alpha is dropped because rgb builds an opaque color.
        int rF = (int) (Color.red(color) * val);
        int gF = (int) (Color.green(color) * val);
        int bF = (int) (Color.blue(color) * val);
        return Color.rgb(rF, gF, bF);
    }

}
