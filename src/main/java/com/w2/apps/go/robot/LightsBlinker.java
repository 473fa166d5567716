/*
 * Keeps the chosen blink mode and colors, and runs them on a java.util.Timer through a
 * BlinkerTimerTask. Setters store values and also copy them into the live task, so a running blink
 * picks up new colors or a new type on its next tick without restarting. startBlink sets all three
 * values and then restarts the timer with a period chosen by type. The task and timer are
 * transient, so after deserialization only the colors and type remain until startBlink runs again.
 */
package com.w2.apps.go.robot;

import com.w2.logging.LoggingHelper;

import java.io.Serializable;
import java.util.Timer;

public class LightsBlinker  implements Serializable  {
    public enum BlinkType {Off, Constant, Pulse, Sine}


    private int mChestColor = 0;
    private int mEarColor = 0;
    private BlinkType mBlinkType;
    private transient BlinkerTimerTask mTimerTask;
    private transient Timer mTimer;

    private static final String TAG = "LightsBlinker";
    /**
     * Length of one full sine cycle; the task divides elapsed time by it to get the phase.
     */
    protected static final int SINE_PERIOD_MS = 1000;
    /**
     * Gives about 17 light updates per one-second sine cycle.
     */
    protected static final int TIMER_PERIOD_MS_SINE = 60;
    protected static final int TIMER_PERIOD_MS_PULSE = 500;
    // relative offset between ear and chest sine waves
    protected static final double SINE_PHASE_SHIFT = Math.PI / 2;


    /**
     * Colors and type are stored first so that startTimer copies them into the fresh task.
     */
    public void startBlink(BlinkType blinkType, int chestColor, int earColor) {
        setChestColor(chestColor);
        setEarColor(earColor);
        setBlinkType(blinkType);
        startBlinkT();
    }

    public void setChestColor(int value) {
        mChestColor = value;
        updateTimerTask();
        // In Constant mode the new color is also sent at once, rather than waiting up to a second
        // for the next tick.
        if (mBlinkType == BlinkType.Constant) {
            turnOnRobotLights();
        }
    }

    public void setEarColor(int value) {
        mEarColor = value;
        updateTimerTask();
        if (mBlinkType == BlinkType.Constant) {
            turnOnRobotLights();
        }
    }

    public void setBlinkType(BlinkType value) {
        mBlinkType = value;
        updateTimerTask();
    }

    /**
     * Does nothing until a timer has been started; the values stay in the fields and are copied
     * later by startTimer.
     */
    private void updateTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.mChestColor = mChestColor;
            mTimerTask.mEarColor = mEarColor;
            mTimerTask.mBlinkType = mBlinkType;
        }
    }

    private void startBlinkT() {
        // Cancels any running timer so only one task drives the lights; Off then clears both
        // lights once and starts no timer.
        stopTimer();
        switch (mBlinkType) {
            case Off:
                turnOffRobotLights();
                break;
            case Constant:
                startTimer();
                break;
            case Pulse:
                startTimer();
                break;
            case Sine:
                startTimer();
                break;
        }
    }

   private void stopTimer() {
       if (mTimer != null) {
            // A cancelled Timer cannot schedule again, which is why startTimer always builds a new
            // one.
            mTimer.cancel();
        }
    }


    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new BlinkerTimerTask();
        updateTimerTask();
        // -1 means no schedule; only a positive period starts the task.
        long timerPeriodMs = -1;
        switch (mBlinkType) {
            case Off:
                timerPeriodMs = -1;
                break;
            case Constant:
                // Constant re-sends the same colors once a second.
                timerPeriodMs = 1000;
                break;
            case Pulse:
                timerPeriodMs = LightsBlinker.TIMER_PERIOD_MS_PULSE;
                break;
            case Sine:
                timerPeriodMs = LightsBlinker.TIMER_PERIOD_MS_SINE;
                break;
        }
        mTimerTask.mTickPeriodMs = timerPeriodMs;
        if (timerPeriodMs > 0) {
            LoggingHelper.d(TAG, "starting light timer w/ period %dms", timerPeriodMs);
            // Fixed rate with zero delay: the first tick runs at once, and later ticks keep to the
            // period even if one runs late.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, timerPeriodMs);
        }
   }

    private void turnOffRobotLights() {
        RobotHolder.getInstance().setEarChestLights(0, 0);
    }

    private void turnOnRobotLights() {
        RobotHolder.getInstance().setEarChestLights(mEarColor, mChestColor);
    }


}
