/*
 * Reports Failed as its new state, like RobotConnectionFailed, but carries no cause or error code.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotLost extends RobotConnectionEvent {
	public RobotLost(Robot robot, String msg) {
		super(robot, RobotConnectionState.Failed, msg);
	}
}
