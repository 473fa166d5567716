package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

/**
 * Class event that is used to notify about its robot.
 */
public interface RobotEvent extends W2Event
{
	/**
	 * With event inheritance, subscribers to this type receive every event implementing it.
	 */
	Robot getRobot();
}
