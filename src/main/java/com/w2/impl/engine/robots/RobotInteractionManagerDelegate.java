package com.w2.impl.engine.robots;

import com.w2.api.engine.operators.RobotSensorSet;

/**
 * Implementations receive sensor data from a robot one set at a time.
 */
public interface RobotInteractionManagerDelegate {
    /**
     * Handles a set of sensor data received from a robot.
     * @param sensorSet The sensor data that was received.
     */
    void sensorsReceived(RobotSensorSet sensorSet);
}
