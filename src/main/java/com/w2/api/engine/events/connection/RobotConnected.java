/*
 * Connection event whose new state is always RobotConnectionState.Connected, with a message
 * supplied by the caller.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotConnected extends RobotConnectionEvent {
	public RobotConnected(Robot robot, String msg) {
		super(robot, RobotConnectionState.Connected, msg);
	}
}
