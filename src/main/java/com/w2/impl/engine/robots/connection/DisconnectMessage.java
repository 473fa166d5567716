package com.w2.impl.engine.robots.connection;

/**
 * Marker message to indicate to the Connection sub system that it needs to call disconnect on the BLE stack.
 *
 *
 */

public class DisconnectMessage {
	
}
