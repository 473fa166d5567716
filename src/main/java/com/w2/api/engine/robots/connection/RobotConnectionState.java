package com.w2.api.engine.robots.connection;

/**
 * State of a robot's connection. A class rather than an enum so that the engine can add internal states
 * (RobotConnectionStateInternal); instances are compared by identity.
 */
public class RobotConnectionState {
    public static final RobotConnectionState Idle = new RobotConnectionState("Idle");
    public static final RobotConnectionState Connecting = new RobotConnectionState("Connecting");
    public static final RobotConnectionState Connected = new RobotConnectionState("Connected");
    public static final RobotConnectionState Disconnecting = new RobotConnectionState("Disconnecting");
    public static final RobotConnectionState Disconnected = new RobotConnectionState("Disconnected");
    public static final RobotConnectionState Failed = new RobotConnectionState("Failed");
    public static final RobotConnectionState Other = new RobotConnectionState("Other");

    private final String name;

    protected RobotConnectionState(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
