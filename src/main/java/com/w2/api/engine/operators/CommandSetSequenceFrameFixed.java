package com.w2.api.engine.operators;

/**
 * A frame of an animation placed in time: the second, from the animation's start, at which it is sent.
 */
public class CommandSetSequenceFrameFixed {
    private final double startSecond;
    private final CommandSetSequenceFrame frame;

    public CommandSetSequenceFrameFixed(double startSecond, CommandSetSequenceFrame frame) {
        this.startSecond = startSecond;
        this.frame = frame;
    }

    /**
     * @return The sum of the durations of the frames before this one.
     */
    public double getStartSecond() {
        return startSecond;
    }

    public CommandSetSequenceFrame getFrame() {
        return frame;
    }
}
