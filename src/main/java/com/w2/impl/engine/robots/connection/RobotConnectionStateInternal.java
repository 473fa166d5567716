/*
 * Adds extra connection states to those of RobotConnectionState, each a shared static instance
 * created once, when the class loads, through the name-taking constructor.
 */
package com.w2.impl.engine.robots.connection;

import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * Used to represent connection state internally to the API objects.
 */
public class RobotConnectionStateInternal extends RobotConnectionState {
	/**
	 * Hands the name straight to RobotConnectionState. The constructor is public, so callers can
	 * also build states beyond the constants below.
	 */
	public RobotConnectionStateInternal(String name) {super(name);}

	/**
	 * Each constant's name string matches its field name exactly.
	 */
	public static final RobotConnectionStateInternal ClearServiceCache = new RobotConnectionStateInternal("ClearServiceCache");
	public static final RobotConnectionStateInternal RequestingServiceDiscovery = new RobotConnectionStateInternal("RequestingServiceDiscovery");
	public static final RobotConnectionStateInternal AwaitingServiceDiscovery = new RobotConnectionStateInternal("AwaitingServiceDiscovery");
	public static final RobotConnectionStateInternal ProcessingServices = new RobotConnectionStateInternal("ProcessingServices");
	public static final RobotConnectionStateInternal ResetConnection = new RobotConnectionStateInternal("ResetConnection");
	public static final RobotConnectionStateInternal AutoConnect = new RobotConnectionStateInternal("AutoConnect");
}
