/*
 * Event that signals a low battery on a robot and carries only the robot it concerns.
 */
package com.w2.impl.engine.events.btle;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

public class RobotLowBattery implements RobotEvent {

    private final Robot robot;

    public RobotLowBattery(Robot robot) {
        this.robot = robot;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }
}
