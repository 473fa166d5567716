package com.w2.api.engine.operators;

import com.w2.api.engine.components.RobotSensor;
import com.w2.api.engine.constants.RobotSensorId;

import java.util.Date;

/**
 * The sensor readings a robot reported at one time.
 */
public abstract class RobotSensorSet {
    public abstract Date getTimestamp();

    /**
     * @return Milliseconds from the other set's time to this set's time.
     */
    public abstract long millisSinceState(RobotSensorSet otherState);

    /**
     * @return The reading of that sensor, or null if the set has none.
     */
    public abstract RobotSensor getSensor(RobotSensorId id);
}
