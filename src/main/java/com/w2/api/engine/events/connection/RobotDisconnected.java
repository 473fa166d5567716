/*
 * Connection event whose new state is always Disconnected; the message text comes from the caller.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotDisconnected extends RobotConnectionEvent {
	public RobotDisconnected(Robot robot, String msg) {
		super(robot, RobotConnectionState.Disconnected, msg);
	}
}
