/*
 * Implements RobotDeviceEvent, not RobotEvent, so subscribers to RobotEvent never receive this
 * event.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

public class RobotScannedEvent implements RobotDeviceEvent {

    private final Robot robot;

    public RobotScannedEvent(Robot robot) {
        this.robot = robot;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }
}
