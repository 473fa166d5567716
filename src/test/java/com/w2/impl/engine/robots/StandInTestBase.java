package com.w2.impl.engine.robots;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.Host;
import standin.StandInRobot;

/**
 * Engine tests against stand-in robots: Bluetooth on before each test; its robots (fresh addresses, so no test sees
 * another's) and event recorders closed after it. The engine's singletons live on across tests.
 */
public abstract class StandInTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<StandInRobot> robots = new ArrayList<>();
    private final List<Host.Events> recorders = new ArrayList<>();

    @Before
    public void bluetoothOn() {
        // Runs before each test, so one that turned Bluetooth off leaves the next test unaffected.
        Host.setUp();
    }

    @After
    public void closeAll() {
        for (StandInRobot robot : robots) {
            robot.close();
        }
        for (Host.Events events : recorders) {
            events.close();
        }
    }

    /**
     * Registered so closeAll closes it even when the test fails.
     */
    protected StandInRobot standIn(boolean dash, String name) {
        StandInRobot robot = new StandInRobot(dash, name);
        robots.add(robot);
        return robot;
    }

    /**
     * Registered so closeAll closes the recorder after the test.
     */
    protected Host.Events events(EventBus... buses) {
        Host.Events events = new Host.Events(buses);
        recorders.add(events);
        return events;
    }

    protected static void waitUntil(java.util.function.BooleanSupplier done) {
        // Every wait shares the host's timeout.
        Host.waitUntil(Host.TIMEOUT_MS, done);
    }
}
