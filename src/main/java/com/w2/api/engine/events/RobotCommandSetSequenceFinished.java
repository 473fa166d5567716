/*
 * Signals that a robot's CommandSetSequence finished; it adds nothing to the base event but its
 * type.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.robots.Robot;

public class RobotCommandSetSequenceFinished extends RobotCommandSetSequenceActivity
{
	public RobotCommandSetSequenceFinished(Robot robot, CommandSetSequence sequence)
	{
		super(robot, sequence);
	}
}
