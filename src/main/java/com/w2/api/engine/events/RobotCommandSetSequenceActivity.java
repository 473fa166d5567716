/*
 * Common base for sequence events, pairing a robot with its CommandSetSequence. Because it
 * implements RobotEvent, subscribers to either type receive the Finished and Stopped subclasses.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.robots.Robot;

public abstract class RobotCommandSetSequenceActivity implements RobotEvent
{
	private final Robot robot;
	private final CommandSetSequence sequence;

	public RobotCommandSetSequenceActivity(Robot robot, CommandSetSequence sequence)
	{
		this.robot = robot;
		this.sequence = sequence;
	}

	@Override
	public Robot getRobot()
	{
		return robot;
	}

	public CommandSetSequence getSequence()
	{
		return sequence;
	}
}
