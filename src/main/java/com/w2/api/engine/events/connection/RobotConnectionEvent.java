/*
 * Base for connection events: each subclass fixes the new RobotConnectionState in its constructor,
 * while the caller supplies the robot and a free-text message. RobotLost and RobotConnectionFailed
 * both report Failed, so only their class tells them apart.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public abstract class RobotConnectionEvent implements RobotEvent {

	private final Robot robot;
	private final RobotConnectionState newState;
	private final String msg;

	public RobotConnectionEvent(Robot robot, RobotConnectionState newState, String msg) {
		this.robot = robot;
		this.newState = newState;
		this.msg = msg;
	}

	@Override
	public Robot getRobot() {
		return robot;
	}

	public RobotConnectionState getNewState() {
		return newState;
	}

	public String getMessage() {
		return msg;
	}
}
