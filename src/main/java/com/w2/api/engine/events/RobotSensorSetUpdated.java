/*
 * Pairs a robot with the RobotSensorSet passed as state. Only the reference is stored, so later
 * changes to that object show through getRobotSensorSet().
 */
package com.w2.api.engine.events;

import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;

public class RobotSensorSetUpdated implements RobotEvent
{
	private final RobotSensorSet sensorSet;
	private  final Robot robot;

	@Override
	public Robot getRobot() {
		return robot;
	}

	public RobotSensorSet getRobotSensorSet()
	{
		return sensorSet;
	}

	public RobotSensorSetUpdated (Robot robot, RobotSensorSet state)
	{
		this.sensorSet = state;
		this.robot = robot;
	}
}
