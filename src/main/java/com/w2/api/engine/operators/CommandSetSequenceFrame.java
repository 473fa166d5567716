package com.w2.api.engine.operators;

/**
 * One frame of an animation: a command set and how long the frame lasts.
 */
public class CommandSetSequenceFrame {
    private final double duration;
    private final RobotCommandSet commandSet;

    /**
     * @param duration Seconds until the next frame starts
     */
    public CommandSetSequenceFrame(double duration, RobotCommandSet commandSet) {
        this.duration = duration;
        this.commandSet = commandSet;
    }

    public double getDuration() {
        return duration;
    }

    public RobotCommandSet getCommandSet() {
        return commandSet;
    }
}
