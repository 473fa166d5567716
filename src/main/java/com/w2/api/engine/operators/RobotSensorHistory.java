package com.w2.api.engine.operators;

/**
 * A robot's latest sensor sets, newest first.
 */
public abstract class RobotSensorHistory {
    /**
     * @param limit Number of sets to keep.
     */
    public abstract void setLimit(int limit);

    /**
     * Number of sets held now. Indexes for pastStateAtIndex run from 0 to one below this.
     */
    public abstract int getCount();

    public abstract RobotSensorSet getCurrentState();

    public abstract RobotSensorSet getPreviousState();

    /**
     * @param index 0 for the newest set.
     */
    public abstract RobotSensorSet pastStateAtIndex(int index);
}
