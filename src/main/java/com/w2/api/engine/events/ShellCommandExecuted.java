/*
 * Reports a shell command run on a robot together with its result text. ShellCommandFailed is the
 * counterpart that carries an error string instead.
 */
package com.w2.api.engine.events;

import com.w2.api.engine.robots.Robot;

public class ShellCommandExecuted implements RobotEvent
{
	private final Robot robot;
	private final String command;
	private final String result;

	public ShellCommandExecuted(Robot robot, String cmd, String rlt)
	{
		this.robot = robot;
		this.command = cmd;
		this.result = rlt;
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

	public String getResult()
	{
		return result;
	}
}
