/*
 * Declares scanning control, either a single scan or a periodic one with a period and unit, and
 * robot lookups by id or by discovered, lost, known and connected lists. RobotManagerFactory keeps
 * the single instance.
 */
package com.w2.api.engine.robots;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scans for robots and keeps the ones it has seen.
 */
public abstract class RobotManager {
    public abstract void startPeriodicScan(int scanPeriod, TimeUnit timeUnit);

    public abstract void startScan();

    public abstract void stopScan();

    public abstract boolean isScanning();

    public abstract Robot getRobot(int robotId);

    public abstract List<Robot> getAllDiscoveredRobots();

    public abstract List<Robot> getAllLostRobots();

    public abstract List<Robot> getAllKnownRobots();

    public abstract List<Robot> getAllConnectedRobots();
}
