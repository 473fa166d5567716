/*
 * A RobotEvent carrying only the robot, so its class is the whole message.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

public class RobotReceivedSerial implements RobotEvent {

	private final Robot robot;

	public RobotReceivedSerial(Robot robot) {
		this.robot = robot;
	}

	@Override
	public Robot getRobot() {
		return robot;
	}
}
