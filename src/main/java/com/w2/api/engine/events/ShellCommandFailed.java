/*
 * Reports a failed shell command on a robot, holding the command and the error text. It shares no
 * base type with ShellCommandExecuted beyond RobotEvent.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

public class ShellCommandFailed implements RobotEvent
{
	private final Robot robot;
	private final String command;
	private final String error;

	public ShellCommandFailed(Robot robot, String cmd, String err)
	{
		this.robot = robot;
		this.command = cmd;
		this.error = err;
	}
	@Override
	public Robot getRobot()
	{
		return robot;
	}

	public String getCommand ()
	{
		return command;
	}

	public String getError()
	{
		return error;
	}
}
