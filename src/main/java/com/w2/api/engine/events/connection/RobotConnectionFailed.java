/*
 * Connection-failure event built from a RobotConnectionException. Its new state is Failed and its
 * message is the exception's error message. The underlying APIException, the state before the
 * failure and that exception's error code are copied out at construction.
 */
package com.w2.api.engine.events.connection;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionException;
import com.w2.api.engine.robots.connection.RobotConnectionState;

public class RobotConnectionFailed extends RobotConnectionEvent {

	// fields ------------------------------------------------------------------------------------

	private final APIException cause;
	private final RobotConnectionState lastState;
	private final APIException.ErrorCode errorCode;

	// construction ------------------------------------------------------------------------------

	public RobotConnectionFailed(Robot robot, RobotConnectionException ex) {
		super(robot, RobotConnectionState.Failed, ex.getErrorMessage());
		this.cause = ex.getCause();
		this.lastState = ex.getLastState();
		// Requires ex.getCause() to be non-null, since its error code is read here.
		this.errorCode = ex.getCause().getErrorCode();
	}

	// public API --------------------------------------------------------------------------------

	public APIException getCause() {
		return cause;
	}

	public RobotConnectionState getLastState() {
		return lastState;
	}

	public APIException.ErrorCode getErrorCode() {
		return errorCode;
	}

}
