/*
 * Reconnects to recently used robots after the app comes to the foreground, driven by a
 * stateless4j state machine. Foregrounding moves Start to AutoSearching, which refreshes the robot
 * manager and recent-robot list and starts a three-minute clock. Each search pass scans for three
 * seconds and picks the first discovered robot that passes `canAutoConnect`. That robot rides a
 * parameterized trigger into AutoConnecting, which calls `connect`; RobotConnected and
 * RobotConnectionFailed events from the system bus then move the machine on. It returns to Start
 * once every recent robot type has a connected robot, on timeout, or on `stop`. `initialize` must
 * run before `getInstance` returns non-null.
 */
package com.w2.libraries.chrome.utils.autoConnect;

import android.content.Context;
import android.os.Handler;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.events.RobotAutoConnect;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.sharedRobots.RecentRobots;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages robot auto-connection.
 */
public class AutoConnectManager {

    private static final String TAG = "AutoConnectManager";

    /**
     * Length of each scan window before the discovered robots are examined.
     */
    private static final int kAUTO_SCAN_PERIOD_MILLIS = 3000;
    /**
     * 180000 ms is three minutes, measured from `_autoConnectStartMillis`; it is checked only on
     * entry to AutoSearching, so a scan already scheduled still completes.
     */
    private static final int kAUTO_CONNECT_TIMEOUT_MILLIS = 180000;

    enum Trigger {
        AppForegrounded,
        Timeout,
        AutoConnectRobotFound,
        AutoConnectRobotNotFound,
        AutoConnectFailed,
        AutoConnectSuccess,
        Stop
    }

    /**
     * Set on each foregrounding; re-entries into AutoSearching keep it, so the timeout spans all
     * search passes.
     */
    private long _autoConnectStartMillis = 0;
    private RobotManager _robotManager;
    private RecentRobots _recentRobots;
    private Context _context;
    private EventBus _systemBus;
    private Handler _scanDelayHandler;


    /**
     * Singleton Accessor/Initialize methods
     */
    private static AutoConnectManager instance;

    public static void initialize(Context context) {
        if (instance == null)
            instance = new AutoConnectManager(context);
    }

    public static AutoConnectManager getInstance() {
        return instance;
    }

    /**
     * Runs only when AutoSearching is entered via AppForegrounded, not on re-entry. It is
     * registered before `startAutoSearch`, so it runs first. If an `APIException` is thrown, the
     * fields keep their previous values (null on the first run), and `startAutoSearch` then stops.
     */
    private Action onAppForegrounded = new Action() {
        public void doIt() {
            LoggingHelper.d(TAG, "App Foregrounded.");
            try {
                _robotManager = RobotManagerFactory.getRobotManager(_context);
                _recentRobots = SharedRobotsHelper.getSavedRobots();
                _autoConnectStartMillis = System.currentTimeMillis();
            } catch (APIException e) {
                WWFlurry.onError("APIException", e.getDescription(), e);
                LoggingHelper.logException(e);
            }
        }
    };

    /**
     * Runs on every entry into AutoSearching: from foregrounding, from a not-found re-entry and
     * after a failed connection.
     */
    private Action startAutoSearch = new Action() {
        public void doIt() {
            // No robot manager could be obtained, so there is nothing to search with.
            if (_robotManager == null) {
                _state.fire(Trigger.Stop);
            } else if((System.currentTimeMillis() - _autoConnectStartMillis) >= kAUTO_CONNECT_TIMEOUT_MILLIS) {
                _state.fire(Trigger.Timeout);
            } else {
                _robotManager.startScan();
                // Scan for a fixed period, then pick a robot from the discovered ones
                _scanDelayHandler.postDelayed(new Runnable() {
                    public void run() {
                        _robotManager.stopScan();
                        Robot robotToAutoConnect = null;
                        // Discovery order decides the winner; the loop ends at the first robot
                        // that qualifies.
                        Iterator<Robot> discoveredRobotIter = _robotManager.getAllDiscoveredRobots().iterator();
                        // We loop over the discovered robots and pick one to connect to.
                        while (robotToAutoConnect == null && discoveredRobotIter.hasNext()) {
                            RobotImpl potentialRobotToAutoConnect = (RobotImpl)discoveredRobotIter.next();
                            if(canAutoConnect(potentialRobotToAutoConnect)) {
                                robotToAutoConnect = potentialRobotToAutoConnect;
                            }
                        }
                        if (robotToAutoConnect == null) {
                            // Re-entry exits and re-enters AutoSearching, running
                            // `startAutoSearch` again, which loops scan passes until a robot is
                            // found or the timeout hits.
                            _state.fire(Trigger.AutoConnectRobotNotFound);
                        } else {
                            // The parameterized trigger carries the chosen robot into
                            // `startAutoConnecting`.
                            _state.fire(_autoConnectRobotFoundTrigger, robotToAutoConnect);
                        }
                    }
                }, kAUTO_SCAN_PERIOD_MILLIS);
            }
        }
    };

    /**
     * Created in `configureFSM`, which the constructor calls before building the machine, so it
     * exists before any trigger fires.
     */
    private TriggerWithParameters1 _autoConnectRobotFoundTrigger;

    private Action1<Robot> startAutoConnecting = new Action1<Robot>(){
        @Override
        public void doIt(Robot robotToAutoConnect){
            // The outcome arrives later as a RobotConnected or RobotConnectionFailed event handled
            // by the `onEvent` methods.
            robotToAutoConnect.connect(_context);
        }
    };

    private StateMachine<AutoConnectState, Trigger> _state;

    /**
     * Constructor
     */
    private AutoConnectManager(Context context) {
        // initialize any member variables
        _context = context;
        _systemBus = EventBusFactory.getSystemBus();
        _scanDelayHandler = new Handler();
        StateMachineConfig<AutoConnectState, Trigger> cfg = configureFSM();
        _state = new StateMachine<AutoConnectState, Trigger>(AutoConnectState.Start, cfg);
        // Unhandled triggers are logged and reported as an analytics event instead of using the
        // library's default of throwing.
        _state.onUnhandledTrigger(
                new Action2<AutoConnectState, Trigger>() {
                    @Override
                    public void doIt(AutoConnectState state, Trigger trigger) {
                        LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", trigger.name(), state.name());
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("current_state", state.name());
                        parameters.put("unhandled_trigger", trigger.name());
                        WWFlurry.logEvent("auto_connect_state_unhandled", parameters);
                    }
                });
        // Registered last so `_state` exists before any bus event reaches the `onEvent` methods.
        _systemBus.register(this);
    }


    private StateMachineConfig<AutoConnectState, Trigger> configureFSM() {
        StateMachineConfig<AutoConnectState, Trigger> cfg =
                new StateMachineConfig<>();

        _autoConnectRobotFoundTrigger = cfg.setTriggerParameters(Trigger.AutoConnectRobotFound,
                Robot.class);

        // Start ignores late connection results, for example ones arriving after `stop`; Stop or
        // Timeout fired here reaches the unhandled handler.
        cfg.configure(AutoConnectState.Start)
                .permit(Trigger.AppForegrounded, AutoConnectState.AutoSearching)
                .ignore(Trigger.AutoConnectSuccess)
                .ignore(Trigger.AutoConnectFailed);

        // AutoConnectSuccess and AutoConnectFailed are not configured here, so a connection
        // failure during a search goes to the unhandled handler.
        cfg.configure(AutoConnectState.AutoSearching)
                .onEntryFrom(Trigger.AppForegrounded, onAppForegrounded)
                .onEntry(startAutoSearch)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.Timeout, AutoConnectState.Start)
                .permitReentry(Trigger.AutoConnectRobotNotFound)
                .permit(Trigger.AutoConnectRobotFound, AutoConnectState.AutoConnecting);

        // A failed connect goes back to searching. On success, if recent types are DASH and DOT
        // and only DASH is connected, the machine searches again; once DOT also connects, it
        // returns to Start.
        cfg.configure(AutoConnectState.AutoConnecting)
                .onEntryFrom(_autoConnectRobotFoundTrigger, startAutoConnecting, Robot.class)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.AutoConnectFailed, AutoConnectState.AutoSearching)
                .permitDynamic(Trigger.AutoConnectSuccess, new Func<AutoConnectState>() {
                    @Override
                    public AutoConnectState call() {
                        return autoConnectComplete() ? AutoConnectState.Start :
                                AutoConnectState.AutoSearching;
                    }
                });

        return cfg;
    }

    public void appForegrounded() {
        // Takes effect only in Start; in other states the unhandled handler logs it.
        _state.fire(Trigger.AppForegrounded);
    }

    /**
     * Stop the autoconnect process if it hasn't completed yet.
     *
     * @return The state the AutoConnectManager was in when it was stopped.
     */
    public AutoConnectState stop() {
        AutoConnectState curState = _state.getState();
        // Pending scan callbacks are removed first so none can fire Found or NotFound after the
        // machine has returned to Start.
        _scanDelayHandler.removeCallbacksAndMessages(null);
        _state.fire(Trigger.Stop);
        LoggingHelper.d(TAG, "AutoConnectManager stopped in state: %s", curState.name());
        // Returns the state held before the Stop trigger, not Start.
        return curState;
    }

    public boolean isStopped() {
        return _state.isInState(AutoConnectState.Start);
    }

    /**
     * Return if the given robot is able to autoconnect or not.  Robots are able to autoconnect if
     * they are one of our recent robots, we are not currently connected to any robots of their
     * type, they are configured and not in DFU mode, and they need no update.
     */
    private boolean canAutoConnect(RobotImpl robot) {
        boolean canAutoConnect = true;
        // The recent-robot map gives a list of robot ids per type; null means no recent robot of
        // that type.
        List<Integer> recentRobotsOfType = _recentRobots.get(robot.getRobotType());
        // Each check is chained with `&&`, so later checks, including the UpdateManager lookup,
        // are skipped once one fails.
        canAutoConnect = canAutoConnect && recentRobotsOfType != null
                && recentRobotsOfType.contains(robot.getRobotId());
        // Check that robot isn't connected and that we are not connected to any
        // other robots of the same type
        canAutoConnect = canAutoConnect && !robot.isConnected()
                && !connectedToOne(robot.getRobotType());
        // Don't connect to robots that need an update.
        canAutoConnect = canAutoConnect && !robot.isDFU()
                && !robot.isUnconfigured();
        // If no UpdateManager instance exists, the robot is rejected.
        canAutoConnect = canAutoConnect && UpdateManager.getInstance() != null
                && UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot)
                == UpdateManager.RobotUpdateOption.UPDATE_NONE;
        return  canAutoConnect;
    }

    /**
     * Returns true if we are connected to a robot of the given type.
     */
    private boolean connectedToOne(RobotType robotType) {
        for(Robot connectedRobot : Helper.getAllConnectedRobotsOrEmptyList(_context)){
            if(connectedRobot.getRobotType() == robotType){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if all recent types are connected or not
     */
    private boolean autoConnectComplete() {
        boolean allTypesConnected = true;
        // An empty recent-robot map gives true, so a success then returns the machine to Start.
        for (RobotType recentRobotType : _recentRobots.keySet()) {
            if(!connectedToOne(recentRobotType)){
                allTypesConnected = false;
                break;
            }
        }
        return allTypesConnected;
    }

    public void onEvent(RobotConnected event) {
        // Any robot connection counts while AutoConnecting; outside that state connections are
        // ignored. RobotAutoConnect is posted before the trigger fires.
        if (_state.isInState(AutoConnectState.AutoConnecting)) {
            WWEventBus.getInstance().post(new RobotAutoConnect(event.getRobot()));
            _state.fire(Trigger.AutoConnectSuccess);
        }
    }

    public void onEvent(RobotConnectionFailed event) {
        // Fired in every state: Start ignores it, AutoConnecting returns to searching, and other
        // states hit the unhandled handler.
        _state.fire(Trigger.AutoConnectFailed);
    }

}
