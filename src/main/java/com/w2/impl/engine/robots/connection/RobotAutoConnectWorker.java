package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Automatically reconnects to a robot after it disconnects. Once the disconnect is detected we scan for
 * the robot and reconnect. If scanning or connecting fails, Bluetooth is reset by disabling it (which also
 * forces a disconnect) and enabling it again, after which we scan and reconnect.
 */
public class RobotAutoConnectWorker extends Thread {
	private static final String TAG = RobotAutoConnectWorker.class.getSimpleName();

	private enum State {
		AwaitingDisconnect,
		TurningOffBluetooth,
		TurningOnBluetooth,
		Scanning,
		Connecting,
		Done
	}

	private enum Trigger {
		DetectedRobotDisconnect,
		RobotConnectionFailed,
		TurnedOffBluetooth,
		TurnedOnBluetooth,
		RobotScanned,
		RobotConnected,
		ScanTimedOut,
		ConnectTimedOut
	}

	/**
	 * After 20 s (20000 ms) without the robot showing up, the scan counts as failed and Bluetooth
	 * is reset.
	 */
	private final int kScanTimeout = 20000; // ms
	/**
	 * The robot gets 8 s (8000 ms) to connect after being scanned before Bluetooth is reset.
	 */
	private final int kConnectTimeout = 8000; // ms

	private final StateMachine<State, Trigger> state;
	private boolean disableScanningWhenDone = false;
	private final int robotId;
	private final RobotManager robotMgr;
	private volatile boolean connecting = false;
	private Timer _scanTimer = null;
	private Timer _connectTimer = null;

	/**
	 * Use this thread to auto-reconnect to the selected robotId
	 * @param robotId the robot to reconnect to
	 * @param robotMgr the robot manager the robot belongs to
	 */
	public RobotAutoConnectWorker(int robotId, RobotManager robotMgr) {
		super();
		this.robotId = robotId;
		this.robotMgr = robotMgr;

		// Every trigger that can reach a state is either permitted or ignored there, because
		// stateless4j throws on a trigger the current state doesn't handle. A late timer or
		// callback must therefore be listed in each state it can arrive in.
		StateMachineConfig<State, Trigger> cfg = new StateMachineConfig<State, Trigger>();

		// Awaiting Disconnect from the robot
		cfg.configure(State.AwaitingDisconnect)
				.permit(Trigger.DetectedRobotDisconnect, State.Scanning)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.ConnectTimedOut);

		// Every failure path leads here. If TurnedOnBluetooth arrives while still in this state,
		// the off/on cycle is skipped and scanning starts straight away.
		cfg.configure(State.TurningOffBluetooth)
				.onEntry(turnOffBluetooth)
				.permit(Trigger.TurnedOffBluetooth, State.TurningOnBluetooth)
				.permit(Trigger.TurnedOnBluetooth, State.Scanning)
				.ignore(Trigger.RobotConnectionFailed)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ConnectTimedOut)
                .ignore(Trigger.DetectedRobotDisconnect);

		// A connection failure while waiting for the adapter to come back restarts the reset from
		// the off step.
		cfg.configure(State.TurningOnBluetooth)
				.onEntry(turnOnBluetooth)
                .ignore(Trigger.DetectedRobotDisconnect)
				.permit(Trigger.TurnedOnBluetooth, State.Scanning)
                .permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.ConnectTimedOut);

		// ScanTimedOut only arrives when this worker started the scan itself. Otherwise this state
		// waits for RobotScanned or a failure.
		cfg.configure(State.Scanning)
				.onEntry(startScan)
                .permit(Trigger.RobotScanned, State.Connecting)
                .permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .permit(Trigger.ScanTimedOut, State.TurningOffBluetooth)
				.ignore(Trigger.DetectedRobotDisconnect)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth)
                .ignore(Trigger.ConnectTimedOut);

		// A disconnect while connecting is handled like a failed connect and triggers a Bluetooth
		// reset.
		cfg.configure(State.Connecting)
				.onEntry(connect)
				.permit(Trigger.RobotConnected, State.Done)
				.permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .permit(Trigger.DetectedRobotDisconnect, State.TurningOffBluetooth)
                .permit(Trigger.ConnectTimedOut, State.TurningOffBluetooth)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth);

		// Done is terminal: no trigger leaves it.
		cfg.configure(State.Done)
				.onEntry(cleanUp)
                .ignore(Trigger.DetectedRobotDisconnect)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.ConnectTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth)
                .ignore(Trigger.RobotConnected);

		state = new StateMachine<State, Trigger>(State.AwaitingDisconnect, cfg);
		((RobotManagerImpl) robotMgr).subscribe(this);

		// If we're not currently connected, let the state machine know that we're already disconnected.
		RobotImpl robot = (RobotImpl) robotMgr.getRobot(robotId);
		// Firing here moves straight to Scanning and runs startScan inside the constructor. The
		// worker subscribed just before, so a disconnect reported after this check still reaches
		// onEvent.
		if (!robot.isConnected()) {
			state.fire(Trigger.DetectedRobotDisconnect);
		}
	}

	/**
	 * Cancelling ends the Timer's own thread. Nulling the field makes the next start create a
	 * fresh Timer, since a cancelled Timer cannot schedule again.
	 */
	private void _cancelScanTimer() {
		if (_scanTimer != null) {
			_scanTimer.cancel();
			_scanTimer.purge();
			_scanTimer = null;
		}
	}

	private void _startScanTimer() {
		_cancelScanTimer();
		_scanTimer = new Timer();
		_scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timeout takes the worker lock, so it is serialized with onEvent and the
				// state actions.
				synchronized (RobotAutoConnectWorker.this) {
					state.fire(Trigger.ScanTimedOut);
				}
			}
		}, kScanTimeout);
	}

    private void _cancelConnectTimer() {
        if (_connectTimer != null) {
            _connectTimer.cancel();
            _connectTimer.purge();
            _connectTimer = null;
        }
    }

    private void _startConnectTimer() {
        _cancelConnectTimer();
        _connectTimer = new Timer();
        _connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (RobotAutoConnectWorker.this) {
                    state.fire(Trigger.ConnectTimedOut);
                }
            }
        }, kConnectTimeout);
    }

    // Step 1. Disable Bluetooth in preparation for turning it back on again
    Action turnOffBluetooth = new Action() {
        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: TurningOffBluetooth");
                // Both timeouts are stopped so neither fires while Bluetooth is being cycled.
                _cancelScanTimer();
                _cancelConnectTimer();

                // Setup the broadcast receiver that will receive events when the adapter state changes
                Context context = ((RobotManagerImpl) robotMgr).getContext().getApplicationContext();
                // The receiver is registered before disable() so the STATE_OFF broadcast can't be
                // missed.
                context.registerReceiver(bluetoothChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                // In case Bluetooth is still enabled (we sometimes will be doing this after a failed reconnect)
                // we get the robot and tell it to disconnect
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) {
                    Robot robot = robotMgr.getRobot(robotId);
                    // The robot is disconnected first. The RobotDisconnected event this produces
                    // is ignored in this state.
                    robot.disconnect();
                    mBluetoothAdapter.disable();
                    // Since it might take time for Bluetooth to fully disable, we watch for Bluetooth
                    // state changes and move to the next state when they happen.
                } else {
                    // Whoops, Bluetooth was already off. Fire the event that Bluetooth has been turned off.
                    state.fire(Trigger.TurnedOffBluetooth);
                }
            }
        }
    };

    // Step 2. Turn Bluetooth back on
    Action turnOnBluetooth = new Action() {
        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: TurningOnBluetooth");
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The enable is posted 6 s (6 * 1000 ms) later on the main looper. The move to
                // Scanning happens only once the receiver sees STATE_ON.
                if (!mBluetoothAdapter.isEnabled()) {
                    // Enable Bluetooth after a delay of 6 seconds rather than right after the disable.
                    final Context appContext = ((RobotManagerImpl) robotMgr).getApplicationContext();
                    Handler mainHandler = new Handler(appContext.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            mBluetoothAdapter.enable();
                        }
                    }, 6 * 1000);
                } else {
                    // Yikes! Bluetooth was already enabled. Fire a turned on event. Not much we can do.
                    state.fire(Trigger.TurnedOnBluetooth);
                }
            }
        }
    };

    // Step 3. (Re)Scan for the robot so we can reconnect to it when it shows up
    Action startScan = new Action() {
        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Scanning");
                // If the manager is already scanning, no scan is started here and no scan timeout
                // is set.
                if (!robotMgr.isScanning()) {
                    robotMgr.startScan();
                    // This records that the worker owns the scan so it gets stopped later. The
                    // flag is never cleared once set.
                    disableScanningWhenDone = true;

                    Context appContext = ((RobotManagerImpl) robotMgr).getApplicationContext();

                    _startScanTimer();
                }
            }
        }
    };

    // Step 4. Upon seeing the robot again we reconnect
    Action connect = new Action() {
        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Connecting");
                // The robot has been seen, so the scan timeout must not fire during the connect.
                _cancelScanTimer();

                if (disableScanningWhenDone) {
                    robotMgr.stopScan();
                }

                Context appContext = ((RobotManagerImpl) robotMgr).getApplicationContext();
                Robot robot = robotMgr.getRobot(robotId);
                // If the robot is already connected, neither a connect call nor a connect timeout
                // happens here.
                if (!robot.isConnected()) {
                    robot.connect(appContext);
                    _startConnectTimer();
                }
            }
        }
    };

    // Step 5. Clean up once reconnected to the robot or when aborted
    Action cleanUp = new Action() {
        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Done");
                _cancelScanTimer();
                _cancelConnectTimer();
                ((RobotManagerImpl) robotMgr).unsubscribe(RobotAutoConnectWorker.this);
                // unregisterReceiver throws IllegalArgumentException when the receiver isn't
                // registered, for example after STATE_ON already removed it or when Bluetooth was
                // never cycled.
                try {
                    ((RobotManagerImpl) robotMgr).getContext().getApplicationContext().unregisterReceiver(bluetoothChangeReceiver);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
                if (disableScanningWhenDone) {
                    robotMgr.stopScan();
                }
            }
        }
    };

    // Listens for changes in Bluetooth adapter state
    private final BroadcastReceiver bluetoothChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default and matches no case, so an intent without the extra is
                // dropped, as are the intermediate TURNING_ON and TURNING_OFF states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // The receiver is removed once Bluetooth is back on. The next entry into
                    // TurningOffBluetooth registers it again.
                    case BluetoothAdapter.STATE_ON:
                        try {
                            Context appContext = ((RobotManagerImpl) robotMgr).getContext().getApplicationContext();
                            appContext.unregisterReceiver(bluetoothChangeReceiver);
                        } catch (IllegalArgumentException e) {
                            // receiver was not registered
                        }
                        RobotAutoConnectWorker.this.state.fire(Trigger.TurnedOnBluetooth);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        RobotAutoConnectWorker.this.state.fire(Trigger.TurnedOffBluetooth);
                        break;
                }
            }
        }
    };

    /**
     * Starting this thread does nothing. All work happens in the event handlers, the timer threads
     * and the main looper.
     */
    @Override
    public void run() {
        // While this is a thread, we're not actually running one. The state machine is driven by events and timers.
    }

	/**
	 * Every disconnect is logged, but only this robot's id fires a trigger.
	 */
	public synchronized void onEvent(RobotDisconnected event) {
		LoggingHelper.i(TAG, "DetectedRobotDisconnect: " + event.getRobot().getName());
		if (event.getRobot().getRobotId() == robotId) {
			state.fire(Trigger.DetectedRobotDisconnect);
		}
	}

    public synchronized void onEvent(RobotScannedEvent event) {
        if (event.getRobot().getRobotId() == robotId) {
            state.fire(Trigger.RobotScanned);
        }
    }

    public synchronized void onEvent(RobotConnected event) {
        if (event.getRobot().getRobotId() == robotId) {
            state.fire(Trigger.RobotConnected);
        }
    }

    public synchronized void onEvent(RobotConnectionFailed event) {
        if (event.getRobot().getRobotId() == robotId) {
            state.fire(Trigger.RobotConnectionFailed);
        }
    }

    /**
     * This runs the cleanup without a transition, so the state machine stays in whatever state it
     * was in.
     */
    public synchronized void abort() {
        cleanUp.doIt();
    }
}
