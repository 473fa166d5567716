package com.w2.impl.engine.robots;

import java.util.TimerTask;

class CSSTimerTask extends TimerTask {

    private RobotImpl robot;

    public CSSTimerTask(RobotImpl robot) {
        this.robot = robot;
    }

    /**
     * TimerTask runs on the Timer's own thread, so cssTick is called off the caller's thread.
     */
    @Override
    public void run() {
        // call the robot's CSS tick method
        robot.cssTick();
    }
}
