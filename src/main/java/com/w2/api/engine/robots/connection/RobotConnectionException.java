/*
 * Reports a failed robot connection along with the connection state it was in. Both public
 * constructors build the APIException cause from the message and error code, and the second also
 * adds the GATT status.
 */
package com.w2.api.engine.robots.connection;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.APIException.ErrorCode;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;

/**
 * Why a connection failed, and in which state. Its cause is the APIException carrying the error code
 * (a BluetoothGattAPIException when a GATT status is known).
 */
public class RobotConnectionException extends Exception {
    private final RobotConnectionState lastState;

    public RobotConnectionException(String message, RobotConnectionState lastState, ErrorCode errorCode) {
        this(message, lastState, new APIException(errorCode, message));
    }

    public RobotConnectionException(String message, RobotConnectionState lastState, ErrorCode errorCode,
                                    int gattStatus) {
        this(message, lastState, new BluetoothGattAPIException(errorCode, message, gattStatus));
    }

    private RobotConnectionException(String message, RobotConnectionState lastState, APIException cause) {
        super(message, cause);
        this.lastState = lastState;
    }

    /**
     * Returns the same text as getMessage, which is the message given to the constructor.
     */
    public String getErrorMessage() {
        return getMessage();
    }

    public RobotConnectionState getLastState() {
        return lastState;
    }

    /**
     * The cast succeeds because every constructor passes an APIException to super as the cause,
     * and Throwable does not let a cause set that way be replaced later.
     */
    @Override
    public APIException getCause() {
        return (APIException) super.getCause();
    }
}
