/*
 * Sends one shell command to a robot and listens on the robot's internal event bus for the
 * matching executed or failed event. It then checks the output against an optional expected text
 * and reports success or failure to the result handler. It sets no timer of its own, so a command
 * that never gets an answer leaves the operation waiting.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellCommandUpdateOperation extends ResourceUpdateOperation {

    static private final String kCommand = "cmd";
    static private final String kResult = "result";
    static private final String kTimeout = "timeout";
    /**
     * Marks that the manifest gave no timeout; runOperation then uses the single-argument send.
     */
    static private final int kInvalidTimeout = -1;
    private String operation;
    private String expectedResponse;
    private int timeout;

    public ShellCommandUpdateOperation(String operation, String expectedResponse, int timeout) {
        super(ResourceOperationType.CMD);
        this.operation = operation;
        this.expectedResponse = expectedResponse;
        this.timeout = timeout;
    }

    public String getOperation() {
        return operation;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public int getTimeout() { return timeout; }

    @Override
    public void runOperation(Robot robot, Context context) {
        this.robot = robot;

        RobotImpl internalRobot = (RobotImpl)robot;
        EventBus internalRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (!internalRobotBus.isRegistered(this)) {
            internalRobotBus.register(this);
        }

        // Only a timeout read from the manifest is passed on; otherwise the robot's default send
        // is used.
        if(timeout != kInvalidTimeout) {
            internalRobot.sendShellCommand(operation, timeout);
        } else {
            internalRobot.sendShellCommand(operation);
        }
    }

    private void operationSuccess() {
        EventBus internalRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        internalRobotBus.unregister(this);
        if(getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        EventBus internalRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        internalRobotBus.unregister(this);
        if(getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationFailed(this);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ShellCommandExecuted executedCommand) {

        // Commands are matched case-insensitively. Events for other commands are ignored, and the
        // object stays registered until its own command is answered.
        if(executedCommand.getCommand().equalsIgnoreCase(operation)) {

            // Expected text is a substring test, so "OK" matches the output "status OK\n". With no
            // expected text, any executed result counts as success.
            if (expectedResponse != null && !executedCommand.getResult().contains(expectedResponse)) {
                operationFailure();
            } else {
                operationSuccess();
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ShellCommandFailed failedCommand) {

        if(failedCommand.getCommand().equalsIgnoreCase(operation)) {
            operationFailure();
        }
    }

    /**
     * "cmd" is required and throws JSONException when missing; "timeout" and "result" are optional
     * and default to -1 and null.
     */
    public static ShellCommandUpdateOperation parseJsonObject(JSONObject object) throws JSONException {

        String operation = object.getString(kCommand);
        int timeout = kInvalidTimeout;
        if(object.has(kTimeout)) {
            timeout = object.getInt(kTimeout);
        }
        String expectedResponse = null;
        if(object.has(kResult)) {
            expectedResponse = object.getString(kResult);
        }
        return new ShellCommandUpdateOperation(operation, expectedResponse, timeout);
    }

}
