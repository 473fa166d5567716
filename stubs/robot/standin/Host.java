/*
 * STAND-IN for the phone's side of running the app (Robolectric is the Android host): Bluetooth switched on, the
 * app's permissions granted, the main looper run while waiting, events collected, stand-in robots connected through
 * the engine as the app does. For tests and the start command; never used by main code.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;

public final class Host {
    private static final long STEP_MS = 10;
    public static final long TIMEOUT_MS = 10000;

    /** The phone's one adapter: Robolectric makes a new default adapter for each test, the engine keeps its first. */
    private static BluetoothAdapter adapter;

    private Host() {
    }

    /** Bluetooth on and the app's permissions granted; call it before each test or start. */
    public static BluetoothAdapter setUp() {
        RobotManager manager = RobotManagerFactory.getInstance();
        adapter = manager != null ? ReflectionHelpers.getField(manager, "mBluetoothAdapter")
                : adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        synchronized (BluetoothAdapter.class) {   // as getDefaultAdapter(), which other threads may be in
            ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        }
        shadowOf(adapter).setEnabled(true);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        return adapter;
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after the timeout. */
    public static void waitUntil(long timeoutMs, BooleanSupplier done) {
        for (long waited = 0; !done.getAsBoolean(); waited += STEP_MS) {
            if (waited > timeoutMs) {
                throw new AssertionError("still waiting after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Scans until the engine has seen the robot, connects it and waits for RobotConnected. */
    public static RobotImpl connect(StandInRobot standIn) throws APIException {
        RobotManager manager = RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        waitUntil(TIMEOUT_MS, () -> manager.getRobot(standIn.id()) != null);
        RobotImpl robot = (RobotImpl) manager.getRobot(standIn.id());
        Events events = new Events(EventBusFactory.getRobotEventBus(standIn.id()));
        try {
            robot.connect(RuntimeEnvironment.getApplication());
            events.await(RobotConnected.class);
        } finally {
            events.close();
        }
        return robot;
    }

    /** Collects the events posted on the buses it is registered on, until closed. */
    public static final class Events {
        private final List<Object> seen = new CopyOnWriteArrayList<>();
        private final List<EventBus> buses = new ArrayList<>();

        public Events(EventBus... on) {
            for (EventBus bus : on) {
                bus.register(this);
                buses.add(bus);
            }
        }

        public void onEvent(Object event) {
            seen.add(event);
        }

        public <T> List<T> of(Class<T> type) {
            return of(type, e -> true);
        }

        public <T> List<T> of(Class<T> type, Predicate<T> which) {
            List<T> found = new ArrayList<>();
            for (Object e : seen) {
                if (type.isInstance(e) && which.test(type.cast(e))) {
                    found.add(type.cast(e));
                }
            }
            return found;
        }

        /** Waits for an event of the type and returns the latest one. */
        public <T> T await(Class<T> type) {
            return await(type, e -> true);
        }

        /** Waits for an event of the type that matches and returns the latest such. */
        public <T> T await(Class<T> type, Predicate<T> which) {
            waitUntil(TIMEOUT_MS, () -> !of(type, which).isEmpty());
            List<T> found = of(type, which);
            return found.get(found.size() - 1);
        }

        public void close() {
            for (EventBus bus : buses) {
                bus.unregister(this);
            }
        }
    }
}
