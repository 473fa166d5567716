/*
 * Shows a full-screen dialog that finds robots, connects one and disconnects one, with every step
 * driven by the stateless4j machine held in _state. Several sources are turned into triggers fired
 * on that machine: view clicks, robot events from the system EventBus, Bluetooth adapter
 * broadcasts and Handler timers. The entry and exit actions of each state then update the views,
 * start or stop the scan, open follow-up dialogs and post the next delayed trigger. onStart binds
 * the views and gets the robot manager before it fires ChromeOpened, because the Searching entry
 * action reads both. Any transition into Start dismisses the dialog, and the static instance keeps
 * showRobotDiscoveryDialog from stacking a second copy.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectState;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.libraries.chrome.views.RobotManagementItemView;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog used to search for robots and to connect or disconnect them.
 */
public class RobotManagementViewDialogFragment extends ChromeBaseDialogFragment {
    /**
     * Log tag passed to every LoggingHelper call in this class.
     */
    protected static final String TAG = "RobotManagementViewDialogFragment";

    /**
     * Names of the robot sounds played just before a disconnect. startDisconnecting uses the first
     * for DOT robots and the second for every other robot type.
     */
    private static final String kSOUND_DISCONNECTED_DOT = "TOODLES";
    private static final String kSOUND_DISCONNECTED_DASH = "BO_V7_VARI";
    /**
     * Volume handed to the Speaker command together with the disconnect sound name.
     */
    private static final double kSOUND_VOLUME = 0.8;

    /**
     * Time allowed after the first connect call before the timeout callback decides how the
     * attempt ended. Retries started by connectingFailed must finish inside this same window,
     * because nothing else ends Connecting on success.
     */
    private static final int kCONNECTION_TIMEOUT_MS = 4000;
    /**
     * Pause between showing the single connected robot and firing ConnectedDelayComplete. That
     * trigger moves to Start, and entering Start dismisses the dialog.
     */
    private static final int kDELAY_CONNECT_MS = 500;
    /**
     * Disconnect watchdog, measured from the start of startDisconnecting. The disconnect call
     * itself is posted 250 ms later, so the robot gets 4250 - 250 = 4000 ms to report
     * RobotDisconnected before DisconnectTimeout fires.
     */
    private static final int kDISCONNECTION_TIMEOUT_MS = 4250;
    /**
     * Delay before disconnect() is called, so that the disconnect sound sent just before it can
     * play.
     */
    private static final int kDELAY_DISCONNECT_MS = 250;
    /**
     * Delay before ConnectedDelayComplete when the firmware-update or configure dialog has been
     * opened instead of the connected view.
     */
    private static final int kDELAY_SHOW_DIALOG_MS = 1000;
    /**
     * Upper bound on reconnect attempts made by connectingFailed. With the first connect call that
     * makes at most 6 attempts. The timeout callback also reads this bound to report
     * RetriesExceeded.
     */
    private static final int kMAX_CONN_RETRIES = 5;
    /**
     * After this many Bluetooth restarts in one fragment instance, a further Bluetooth, Timeout or
     * RetriesExceeded failure shows the device-restart dialog instead of offering another
     * Bluetooth restart.
     */
    private static final int kMAX_BT_RESETS = 3;
    /**
     * Length of a scan before handleSearchComplete reads the manager's robot lists and fires
     * RobotsFound or RobotsNotFound.
     */
    private static final int kSEARCH_TIMEOUT_MS = 5000;

    /**
     * Pairs of {view id, drawable id} that WWUtil.applyImages sets on the inflated layout in
     * onConfigureView. Both panel edges use the same right-edge drawable.
     */
    private static final int[][] kImgIdTpls = {
            { R.id.chrome_selection_panel_right_edge, R.drawable.chrome_selection_panel_right_edge},
            { R.id.chrome_selection_panel_left_edge, R.drawable.chrome_selection_panel_right_edge},
            { R.id.chrome_refresh, R.drawable.chrome_selection_refresh},
            { R.id.dialogfragment_rm_close, R.drawable.chrome_overall_button_dismiss},
            { R.id.norobots_image, R.drawable.chrome_selection_panel_no_robots }};

    //Reference to instance of dialog fragment
    private static RobotManagementViewDialogFragment mInstance = null;

    /**
     * Reasons a connection attempt ends in FailedConnection. robotConnectionFailed maps each one
     * to a toast, a restart dialog or a fresh search.
     */
    enum ConnectionFailure {
        Bluetooth,
        MaxConnectedRobots,
        RetriesExceeded,
        NotAvailable,
        Timeout
    }

    /**
     * Every event the state machine reacts to. Triggers that carry data are bound to argument
     * types in configureFSM, and those typed wrappers must be used when firing them.
     */
    enum Trigger {
        RobotsFound,
        RobotsNotFound,
        RobotSelected,
        Refresh,
        RobotConnected,
        RobotConnectionFailed,
        RobotConnectingComplete,
        RobotConnectingAttemptsFailed,
        ConnectedDelayComplete,
        ErrorDialogAcknowledged,
        ErrorDialogDismissed,
        BluetoothIsOff,
        BluetoothTurnedOff,
        BluetoothTurnedOn,
        DisconnectTimeout,
        RobotDisconnected,
        ChromeOpened,
        ChromeClosed
    }

    // state parameter: results from discovery
    private TriggerWithParameters1 _robotsFoundTrigger;

    // state parameter: results from user clicking on a RobotManagementItemView
    private TriggerWithParameters1 _robotSelectedTrigger;

    // state parameter: results from connecting robot
    private TriggerWithParameters1 _robotConnectedTrigger;

    // state parameter: results from connect failure
    private TriggerWithParameters1 _robotConnectionFailedTrigger;

    // state parameter: results from disconnecting robot
    private TriggerWithParameters1 _robotDisconnectedTrigger;

    // state parameter: robot view whose connection completed
    private TriggerWithParameters1 _robotConnectingCompleteTrigger;

    // state parameter: reason why connecting failed
    private TriggerWithParameters1 _robotConnectingAttemptsFailedTrigger;

    /**
     * Stays null until onStart or the bluetoothTurnedOn exit action gets it from
     * RobotManagerFactory. The scan actions and dismiss check for null before using it.
     */
    private RobotManagerImpl _robotManager;

    /**
     * Holds the discovered robot views. It is hidden while a search runs and shown again by
     * showSelection.
     */
    private HorizontalScrollView _horizontalScroll;

    /**
     * Rebuilt from scratch each time showDiscoveredRobots lists a new search result.
     * connectingFailed uses it to find the view for a failure event, and
     * showDisconnectConfirmation walks it to grey out the other views. Views created for
     * auto-connected robots are never added to it.
     */
    private Map<Robot, RobotManagementItemView> _robotToViewMap = new HashMap<Robot, RobotManagementItemView>();

    /**
     * Reconnects made in the current connect session. startConnecting resets it to 0,
     * connectingFailed raises it, and the timeout callback compares it with kMAX_CONN_RETRIES.
     */
    private int _connectionRetries = 0;
    /**
     * Sticky flag for the current connect session. It is set when any failure event in the session
     * has a BluetoothGattAPIException cause, and startConnecting clears it.
     */
    private boolean _receivedBluetoothException = false;

    /**
     * System bus registered in onAttach. It delivers robot connection events to the
     * onEventMainThread handlers at the end of the class.
     */
    private EventBus _systemBus;

    /**
     * Current state of the dialog. All triggers in this class are fired on the main thread, by
     * Handlers on the main looper, view listeners, the broadcast receiver and main-thread bus
     * handlers.
     */
    private StateMachine<RobotManagementState, Trigger> _state;

    /**
     * Entry action of Start: every transition into Start, or re-entry by ChromeClosed, closes the
     * dialog.
     */
    Action closeChrome = new Action() {
        public void doIt() {
            LoggingHelper.d(TAG, "closeChrome");
            dismiss();
        }
    };

    /**
     * Entry action of Searching, including the re-entries on RobotConnectionFailed and
     * RobotDisconnected. It switches the UI to the spinner and starts a timed scan. If the manager
     * is missing or Bluetooth is off, it fires BluetoothIsOff instead, which Searching maps to
     * BluetoothOff.
     */
    Action startLookingForRobots = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "startLookingForRobots");
            if (_robotManager != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                LoggingHelper.d(TAG, "WaitSpinner: show");
                _horizontalScroll.setVisibility(View.GONE);
                _refreshRobotsButtonFrame.setVisibility(View.GONE);
                _emptyView.setVisibility(View.GONE);
                setDialogText(R.string.rm_view_dialog_message_findingrobots);
                _spinnerFrame.setVisibility(View.VISIBLE);
                setSpinnerAnimation();
                // The close button stays hidden during the first-time user experience.
                boolean isfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
                showDialogCloseButton(!isfirstRun);
                // If auto-connect was in the middle of connecting, no scan or search timer starts.
                // The machine then waits in Searching for the RobotConnected event, which it maps
                // to Connected.
                if (!handleAutoConnecting()) {
                    startSearchTimer();
                    _robotManager.startScan();
                }
            } else {
                _state.fire(Trigger.BluetoothIsOff);
            }
        }
    };

    /**
     * Exit action of Searching, so the scan stops and the spinner is hidden before any other
     * state's entry action runs. On re-entry the scan is stopped here and then started again by
     * the entry action.
     */
    Action stopLookingForRobots = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "stopLookingForRobots");
            if (_robotManager != null) {
                _robotManager.stopScan();
            }
            if (_spinnerFrame != null) {
                _spinnerFrame.clearAnimation();
                _spinnerFrame.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Entry action of NoRobotsFound. It swaps the robot panel for the empty panel and wires the
     * search button to Refresh, which returns to Searching.
     */
    Action showNoRobotsFoundUI = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "showNoRobotsFoundUI");
            TextView noRobots = (TextView) _rootView.findViewById(R.id.norobots_text);
            Helper.setTypeFace("fonts/bariol_regular.ttf", noRobots, getActivity());
            String message = LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_message_turnonrobot);
            // The text is parsed as HTML, and LinkMovementMethod makes any links inside it
            // clickable.
            noRobots.setText(Html.fromHtml(message));
            noRobots.setMovementMethod(LinkMovementMethod.getInstance());
            _robotFoundView.setVisibility(View.GONE);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
            _emptyView.setVisibility(View.VISIBLE);

            boolean isfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!isfirstRun);

            setDialogText(R.string.rm_view_dialog_message_norobots);
            Button searchButton = (Button) _rootView.findViewById(R.id.rm_search_btn);
            LocaManager.getInstance().setViewText(getActivity(), searchButton, R.string.rm_view_dialog_button);
            Helper.setTypeFace("fonts/bariol_regular.ttf", searchButton, getActivity());
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _state.fire(Trigger.Refresh);
                }
            });
        }
    };

    /**
     * Entry action run on every entry into Selection, whether from a search result, from a
     * dismissed error dialog or on return from ConfirmDisconnect. It is registered before
     * showDiscoveredRobots, so it runs first when the entry was caused by RobotsFound.
     */
    private Action showSelection = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "showSelection");
            _emptyView.setVisibility(View.GONE);
            _robotFoundView.setVisibility(View.VISIBLE);
            _horizontalScroll.setVisibility(View.VISIBLE);

            boolean isfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!isfirstRun);

            // handle refresh button
            setRefreshButton(_rootView);

            setDialogText(R.string.rm_view_dialog_message_selectrobot);

            // handle first time user
            if (WWConfiguration.getInstance().getFirstTimeUserExperience()) {
                // search auto-connected robots and find out if already configured
                List<Robot> autoconnected = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
                // First-run only: an unconfigured connected robot is preferred, otherwise the
                // first connected robot. That robot gets the configure dialog, and ChromeClosed
                // moves the machine to Start, which dismisses this dialog. When nothing is
                // connected, Selection stays as shown.
                Robot firstUnconfiguredRobot = null;
                for (Robot robot : autoconnected) {
                    if (robot.isUnconfigured()) {
                        firstUnconfiguredRobot = robot;
                        break;
                    }
                }

                // otherwise take the first connected robot
                if (firstUnconfiguredRobot == null && autoconnected.size() > 0) {
                    firstUnconfiguredRobot = autoconnected.get(0);
                }

                if (firstUnconfiguredRobot != null) {
                    handleConfigureRobot(firstUnconfiguredRobot);
                    _state.fire(Trigger.ChromeClosed);
                }
                return;
            }
        }
    };

    /**
     * Entry action for RobotsFound: builds one item view per robot. If showSelection has just
     * fired ChromeClosed during the same entry, the machine already reads Start here, and the list
     * is skipped.
     */
    private Action1<List> showDiscoveredRobots = new Action1<List>() {
        @Override
        public void doIt(List allRobotsListUnTyped) {
            RobotManagementState currentState = _state.getState();
            if (currentState == RobotManagementState.Selection) {
                // Unchecked cast, because the trigger parameter is a raw List.
                // handleSearchComplete always passes a List<Robot>.
                List<Robot> allRobotsList = allRobotsListUnTyped;

                LinearLayout viewContainer = (LinearLayout) _rootView.findViewById(R.id.robot_view_list);
                // Clearing both the container and the map keeps the views and the map matched to
                // the latest search. Otherwise stale robots would stay tappable.
                viewContainer.removeAllViews();
                _robotToViewMap.clear();
                for (int i = 0; i < allRobotsList.size(); i++) {
                    Robot robot = allRobotsList.get(i);
                    LoggingHelper.i(TAG, "Robot Name: %s --> %s", robot.getName(), robot.getState());

                    RobotManagementItemView robotView = new RobotManagementItemView(getActivity(), robot);
                    // Taps on the view go to onRobotViewTouch, which fires RobotSelected.
                    robotView.setOnTouchListener(onRobotViewTouch);
                    _robotToViewMap.put(robot, robotView);
                    viewContainer.addView(robotView);
                }
            } else if (currentState == RobotManagementState.Start) {
                // can happen in FTUE when a robot gets auto-connected; do nothing.
                LoggingHelper.w(TAG, "showDiscoveredRobots called when in start state because of auto-connected robot when FTUE.  Not ideal situation, but can happen");
            } else {
                // unexpected state
                LoggingHelper.w(TAG, "showDiscoveredRobots called but in unexpected state: %s", currentState.name());
            }
        }
    };

    /**
     * Entry action for RobotSelected into Connecting, taken when the tapped robot is not
     * connected. It checks the device's connection limit, starts the first connect and arms a
     * single timeout that decides the result.
     */
    private Action1<RobotManagementItemView> startConnecting = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(RobotManagementItemView robotItemView) {
            LoggingHelper.d(TAG, "startConnecting");
            showDialogCloseButton(false);
            RobotImpl connectingRobot = (RobotImpl) robotItemView.getRobot();
            // The robot is recorded as connected before the capacity check, so it is recorded even
            // when the connection is then refused.
            SharedRobotsHelper.saveConnctedRobotInfo(robotItemView.getRobot(), true);
            // When the device is at capacity, FailedConnection is entered with MaxConnectedRobots.
            // Its entry action shows a toast and fires ErrorDialogDismissed, which leads back to
            // Selection.
            if (!newConnectionAllowed(connectingRobot)) {
                _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.MaxConnectedRobots);
            } else {
                // Per-session counters are reset so that failures from an earlier robot do not
                // count against this one.
                _connectionRetries = 0;
                _receivedBluetoothException = false;
                setDialogText(R.string.rm_view_dialog_message_connecting);
                robotItemView.showConnectingAnimation(true);
                _refreshRobotsButtonFrame.setVisibility(View.GONE);
                // Failures of this call arrive as RobotConnectionFailed events. Connecting
                // re-enters itself on those, and connectingFailed retries the connect.
                robotItemView.getRobot().connect(robotItemView.getContext());

                // Connecting ignores RobotConnected, so success is only recognized when this
                // callback runs after 4000 ms. The checks run in priority order. Example: a robot
                // that is not connected, with the Bluetooth flag clear, still discovered, and with
                // 5 retries used, ends as RetriesExceeded.
                _connectingTimeoutCallback = new Runnable() {
                    @Override
                    public void run() {
                        robotItemView.showConnectingAnimation(false);

                        // change state to connected state if robot is connected
                        if (connectingRobot.isConnected()) {
                            _state.fire(_robotConnectingCompleteTrigger, robotItemView);
                        }

                        // if received a bluetooth exception, then change the state to failedconnecting
                        else if (_receivedBluetoothException) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Bluetooth);
                        }

                        // if the robot is no longer discovered, then change the state to failedconnecting
                        else if (robotNoLongerAvailable(connectingRobot)) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.NotAvailable);
                        }

                        // if the maximum number of retries is reached, then change the state to failedconnecting
                        else if (_connectionRetries >= kMAX_CONN_RETRIES) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.RetriesExceeded);
                        }

                        // otherwise,change the state to failedconnecting
                        else {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Timeout);
                        }
                    }
                };

                // The handler runs on the main looper, so the callback fires its trigger on the
                // same thread as the UI and the bus handlers.
                _connectingTimeHandler = new Handler(getActivity().getMainLooper());
                _connectingTimeHandler.postDelayed(_connectingTimeoutCallback, kCONNECTION_TIMEOUT_MS);
            }
        }
    };

    /**
     * Entry action taken each time RobotConnectionFailed re-enters Connecting. It records a
     * Bluetooth cause and starts another connect while retries remain.
     */
    private Action1<RobotConnectionFailed> connectingFailed = new Action1<RobotConnectionFailed>() {
        @Override
        public void doIt(RobotConnectionFailed event) {
            LoggingHelper.d(TAG, "Received RobotConnectionFailed event[%s]: %s", event.getErrorCode().name(), event.getCause().getDescription());
            // The OR keeps the flag true once any failure in the session has had a Bluetooth GATT
            // cause.
            _receivedBluetoothException = _receivedBluetoothException || event.getCause() instanceof BluetoothGattAPIException;

            // Failure events for robots without a view in the current list are only logged and
            // never retried.
            RobotManagementItemView currentRobotFragment = getRobotViewForRobot(event.getRobot());
            if (currentRobotFragment == null) {
                LoggingHelper.e(TAG, "Received RobotConnectionFailed event for a robot thats not in the current dialog view. event[%s]: %s", event.getCause().getErrorCode().name(), event.getCause().getDescription());
            } else {
                // retry to connect to the robot if the number of tries is lower than the max
                if (_connectionRetries >= kMAX_CONN_RETRIES) {
                    LoggingHelper.e(TAG, "Max connection attempts of %d reached", kMAX_CONN_RETRIES);
                } else {
                    // Example: failures 1 to 5 each start a new connect, raising the count to 5. A
                    // sixth failure only logs, and the pending timeout then settles the outcome.
                    _connectionRetries++;
                    event.getRobot().connect(currentRobotFragment.getContext());
                }
            }
        }
    };

    /**
     * Entry action for RobotConnectingComplete, which the connect timeout fires with the view the
     * user tapped.
     */
    private Action1<RobotManagementItemView> robotConnected = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(RobotManagementItemView robotItemView) {
            handleRobotConnect(robotItemView);
        }
    };

    /**
     * Entry action for a RobotConnected event that arrives in Searching or Selection, for example
     * from auto-connect. It builds a new view that is not in the container, so showConnectedView
     * clears the list and shows only this one.
     */
    private Action1<RobotConnected> robotAutoConnected = new Action1<RobotConnected>() {
        @Override
        public void doIt(RobotConnected event) {
            // create a view for the auto-connected robot
            RobotManagementItemView robotItemView = new RobotManagementItemView(getActivity(), event.getRobot());
            handleRobotConnect(robotItemView);
        }
    };

    /**
     * Entry action for RobotConnectingAttemptsFailed. Each path must end by leaving
     * FailedConnection, through a dialog button, a cancel, a toast that fires
     * ErrorDialogDismissed, or Refresh.
     */
    private Action1<ConnectionFailure> robotConnectionFailed = new Action1<ConnectionFailure>() {
        @Override
        public void doIt(ConnectionFailure failureReason) {
            LoggingHelper.d(TAG, "robotConnectionFailed(%s)", failureReason.name());
            switch (failureReason) {
                case MaxConnectedRobots:
                    showNoNewConnectionsAllowed();
                    break;
                case Bluetooth:
                case Timeout:
                case RetriesExceeded:
                    // Example: after 3 completed restarts, the next failure offers a device
                    // restart. With 0 to 2 restarts it offers another Bluetooth restart.
                    if (bluetoothResets >= kMAX_BT_RESETS) {
                        showDeviceRestartDialog();
                    } else {
                        showBluetoothRestartDialog();
                    }
                    break;
                // The robot has dropped out of the discovered list, so the state goes back to
                // Searching through Refresh.
                case NotAvailable:
                    // robot is no longer discovered, search again
                    _state.fire(Trigger.Refresh);
                    break;
            }
        }
    };

    /**
     * Cancelling an error dialog counts as dismissal. The target then depends on the state:
     * FailedConnection goes to Selection and BluetoothOff goes to NoRobotsFound.
     */
    private DialogInterface.OnCancelListener _errorCancelDismissListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Negative or single-button click on an error dialog, handled the same as a cancel.
     */
    private DialogInterface.OnClickListener _errorOnClickDismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Entry action when BluetoothTurnedOff re-enters FailedConnection. It is the second half of
     * the off-then-on restart started by the Bluetooth restart dialog.
     */
    private Action restartBluetooth = new Action() {
        @Override
        public void doIt() {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    };

    /**
     * Exit action of FailedConnection. It only acts when the state is left because Bluetooth
     * turned back on, so leaving by a button, by Refresh, or by the BluetoothTurnedOff re-entry
     * does nothing here.
     */
    private Action1<Transition> handleBluetoothRestarted = new Action1<Transition>() {
        @Override
        public void doIt(Transition transition) {
            if (transition.getTrigger() == Trigger.BluetoothTurnedOn) {
                try {
                    bluetoothResets++;
                    hideBluetoothRestartingDialog();

                    // stop listening for BT state change events
                    listenToBluetoothStateChange(false);
                } catch (IllegalArgumentException e) {
                }
                // The restart count is raised before the receiver is removed, so it still counts
                // if unregisterReceiver throws because the receiver was already gone.
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * Entry action for the first tap on a connected robot. It remembers that robot so
     * ConfirmDisconnect can compare the next tap with it, and it highlights the robot.
     */
    private Action1<RobotManagementItemView> confirmDisconnect = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(RobotManagementItemView robotItemView) {
            LoggingHelper.d(TAG, "confirmDisconnect");
            _disconnectConfirmRobot = robotItemView.getRobot();
            showDisconnectConfirmation(true);
        }
    };

    /**
     * Entry action for the second tap on the same connected robot. It plays a goodbye sound,
     * disconnects shortly after, and arms a watchdog so Disconnecting cannot stall.
     */
    private Action1<RobotManagementItemView> startDisconnecting = new Action1<RobotManagementItemView>() {
        public void doIt(RobotManagementItemView robotItemView) {
            LoggingHelper.d(TAG, "startDisconnecting");
            showDialogCloseButton(false);
            setDialogText(R.string.rm_view_dialog_message_disconnecting);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);

            Robot bot = robotItemView.getRobot();
            // The robot is recorded as no longer connected before the disconnect is sent.
            SharedRobotsHelper.saveConnctedRobotInfo(bot, false);

            String sound = (bot.getRobotType() == RobotType.DOT) ? kSOUND_DISCONNECTED_DOT : kSOUND_DISCONNECTED_DASH;
            // The sound goes out first, and the disconnect is posted kDELAY_DISCONNECT_MS later on
            // the calling thread's Handler so it does not cut the sound off.
            playSound(bot, sound, kSOUND_VOLUME);

            // delay before disconnecting robot to give time to play the sound
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    robotItemView.getRobot().disconnect();
                }
            }, kDELAY_DISCONNECT_MS);

            // Disconnecting leaves on RobotDisconnected or on this timeout. Both lead to
            // Searching.
            _disconnectingTimeoutCallback = new Runnable() {
                @Override
                public void run() {
                    // The timer is never cancelled, so the state check stops a late timeout from
                    // firing after the disconnect event has already moved the machine on.
                    if (_state.getState() == RobotManagementState.Disconnecting) {
                        LoggingHelper.i(TAG, "Disconnection timeout");
                        _state.fire(Trigger.DisconnectTimeout);
                    }
                }
            };

            // Runs on the main looper, like the connect timeout.
            _disconnectingTimeHandler = new Handler(getActivity().getMainLooper());
            _disconnectingTimeHandler.postDelayed(_disconnectingTimeoutCallback, kDISCONNECTION_TIMEOUT_MS);
        }
    };



    // robot awaiting disconnect confirmation
    private Robot _disconnectConfirmRobot;

    /**
     * View references bound in initialize. The state actions use them directly, so initialize must
     * run before any trigger that shows UI.
     */
    private ImageView _spinnerFrame;
    private ImageView _closeFragmentDialog;
    private RelativeLayout _emptyView;
    private RelativeLayout _robotFoundView;
    private FrameLayout _refreshRobotsButtonFrame;
    private TextView _dialogMessage;

    /**
     * Handlers for the search timer and the connect and disconnect timeouts. The search handler is
     * reused, and the other two are replaced on each use.
     */
    private Handler _searchTimer;
    private Handler _connectingTimeHandler;
    private Handler _disconnectingTimeHandler;

    /**
     * Pending callbacks. startSearchTimer removes the previous search callback before posting a
     * new one, and onDetach removes the last one.
     */
    private Runnable _robotSearchTimerCallback;
    private Runnable _connectingTimeoutCallback;
    private Runnable _disconnectingTimeoutCallback;

    /**
     * Inflated layout, set in onConfigureView. The views are looked up from it and its drawables
     * are unbound in dismiss.
     */
    private View _rootView;

    /**
     * Completed Bluetooth restarts. It starts at 0 for each fragment instance, only
     * handleBluetoothRestarted raises it, and it is compared with kMAX_BT_RESETS.
     */
    private int bluetoothResets = 0;

    /**
     * Dialog asking the user to turn Bluetooth on. showBluetoothOffError creates it and the
     * BluetoothOff exit action dismisses it.
     */
    private AlertDialog _btleEnableDialog;
    /**
     * Progress dialog shown while Bluetooth restarts, and hidden when Bluetooth reports STATE_ON.
     */
    private AlertDialog _restartingBluetoothDialog;

    /**
     * The machine is built at construction time, so triggers can be fired as soon as the lifecycle
     * starts. The views still have to be bound first.
     */
    public RobotManagementViewDialogFragment() {
        // construct state machine
        StateMachineConfig<RobotManagementState, Trigger> cfg = configureFSM();

        // The machine starts in Start. closeChrome runs when a trigger moves into or re-enters
        // Start.
        _state = new StateMachine<RobotManagementState, Trigger>(RobotManagementState.Start, cfg);

        // Triggers a state has not configured are logged and reported to analytics instead of
        // going through the library's default handling. Example: RobotsFound arriving late in
        // NoRobotsFound only produces a log and an event.
        _state.onUnhandledTrigger(new Action2<RobotManagementState, Trigger>() {
            @Override
            public void doIt(RobotManagementState currentState, Trigger unhandledTrigger) {
                LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", unhandledTrigger.name(), currentState.name());
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("current_state", currentState.name());
                parameters.put("unhandled_trigger", unhandledTrigger.name());
                WWFlurry.logEvent("robot_management_view_state_unhandled", parameters);
            }
        });
    }

    private StateMachineConfig<RobotManagementState, Trigger> configureFSM() {
        StateMachineConfig<RobotManagementState, Trigger> cfg = new StateMachineConfig<RobotManagementState, Trigger>();

        // configure trigger parameters
        _robotsFoundTrigger = cfg.setTriggerParameters(Trigger.RobotsFound, List.class);
        // Each typed trigger binds the argument class that the onEntryFrom and permitDynamic
        // handlers below receive. These fields must be assigned before any state configuration
        // refers to them.
        _robotSelectedTrigger = cfg.setTriggerParameters(Trigger.RobotSelected, RobotManagementItemView.class);
        _robotConnectedTrigger = cfg.setTriggerParameters(Trigger.RobotConnected, RobotConnected.class);
        _robotConnectionFailedTrigger = cfg.setTriggerParameters(Trigger.RobotConnectionFailed, RobotConnectionFailed.class);
        _robotDisconnectedTrigger = cfg.setTriggerParameters(Trigger.RobotDisconnected, RobotDisconnected.class);
        _robotConnectingCompleteTrigger = cfg.setTriggerParameters(Trigger.RobotConnectingComplete, RobotManagementItemView.class);
        _robotConnectingAttemptsFailedTrigger = cfg.setTriggerParameters(Trigger.RobotConnectingAttemptsFailed, ConnectionFailure.class);

        // configure states
        cfg.configure(RobotManagementState.Start).onEntry(closeChrome)
                .permitReentry(Trigger.ChromeClosed)
                .permit(Trigger.ChromeOpened, RobotManagementState.Searching)
                .permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff);

        // The exit action runs on both ways out, Bluetooth turning on or the dialog being
        // dismissed. Either way the enable dialog is closed and the broadcast receiver is removed.
        cfg.configure(RobotManagementState.BluetoothOff).onEntry(showBluetoothOffError)
                .permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching)
                .permit(Trigger.ErrorDialogDismissed, RobotManagementState.NoRobotsFound)
                .onExit(bluetoothTurnedOn);

        // Re-entry on a connection failure or a disconnect runs the exit and entry actions again,
        // which stops and restarts the scan and the search timer.
        cfg.configure(RobotManagementState.Searching).onEntry(startLookingForRobots)
                .permitReentry(Trigger.RobotConnectionFailed)
                .permitReentry(Trigger.RobotDisconnected)
                .permit(Trigger.RobotConnected, RobotManagementState.Connected)
                .permit(Trigger.RobotsFound, RobotManagementState.Selection)
                .permit(Trigger.RobotsNotFound, RobotManagementState.NoRobotsFound)
                .permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff)
                .permit(Trigger.ChromeClosed, RobotManagementState.Start)
                .onExit(stopLookingForRobots);

        // ignore makes late RobotsFound and RobotDisconnected triggers do nothing here. A
        // RobotConnected event, such as one from auto-connect, goes straight to Connected.
        cfg.configure(RobotManagementState.Selection).onEntry(showSelection)
                .onEntryFrom(_robotsFoundTrigger, showDiscoveredRobots, List.class)
                .ignore(Trigger.RobotsFound)
                .ignore(Trigger.RobotDisconnected)
                .permit(Trigger.RobotConnected, RobotManagementState.Connected)
                .permit(Trigger.ChromeClosed, RobotManagementState.Start)
                .permit(Trigger.Refresh, RobotManagementState.Searching)
                .permitDynamic(_robotSelectedTrigger, new Func2<RobotManagementItemView, RobotManagementState>() {
                    // The target is chosen from the tapped robot's live state: a connected robot
                    // goes to ConfirmDisconnect, and any other robot goes to Connecting.
                    @Override
                    public RobotManagementState call(RobotManagementItemView selectedRobotItemView) {
                        return selectedRobotItemView.getRobot().isConnected() ? RobotManagementState.ConfirmDisconnect : RobotManagementState.Connecting;
                    }
                });

        // Re-entry on RobotConnectionFailed runs only connectingFailed, because startConnecting is
        // bound to RobotSelected. The counters and the pending timeout therefore survive each
        // retry.
        cfg.configure(RobotManagementState.Connecting).onEntryFrom(_robotSelectedTrigger, startConnecting, RobotManagementItemView.class)
                .onEntryFrom(_robotConnectionFailedTrigger, connectingFailed, RobotConnectionFailed.class)
                .ignore(Trigger.RobotConnected)
                .ignore(Trigger.RobotsFound)
                .permitReentry(Trigger.RobotConnectionFailed)
                .permit(Trigger.RobotConnectingComplete, RobotManagementState.Connected)
                .permit(Trigger.RobotConnectingAttemptsFailed, RobotManagementState.FailedConnection);

        // Connected can only be left by ConnectedDelayComplete, which goes to Start and so closes
        // the dialog.
        cfg.configure(RobotManagementState.Connected).ignore(Trigger.RobotConnected)
                .ignore(Trigger.RobotsFound)
                .onEntryFrom(_robotConnectingCompleteTrigger, robotConnected, RobotManagementItemView.class)
                .onEntryFrom(_robotConnectedTrigger, robotAutoConnected, RobotConnected.class)
                .permit(Trigger.ConnectedDelayComplete, RobotManagementState.Start);

        // Each entry action is bound to its own trigger. A failure reason shows UI, and the
        // BluetoothTurnedOff re-entry re-enables the adapter. Either can only happen during a
        // restart the user confirmed.
        cfg.configure(RobotManagementState.FailedConnection)
                .onEntryFrom(_robotConnectingAttemptsFailedTrigger, robotConnectionFailed, ConnectionFailure.class)
                .onEntryFrom(Trigger.BluetoothTurnedOff, restartBluetooth)
                .ignore(Trigger.RobotDisconnected)
                .permitReentry(Trigger.BluetoothTurnedOff)
                .permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching)
                .permit(Trigger.ErrorDialogAcknowledged, RobotManagementState.Searching)
                .permit(Trigger.Refresh, RobotManagementState.Searching)
                .permit(Trigger.ErrorDialogDismissed, RobotManagementState.Selection)
                .onExit(handleBluetoothRestarted);

        // A second tap on the highlighted robot moves on to Disconnecting, and a tap on any other
        // robot cancels the highlight. ChromeClosed still closes the dialog.
        cfg.configure(RobotManagementState.ConfirmDisconnect)
                .onEntryFrom(_robotSelectedTrigger, confirmDisconnect, RobotManagementItemView.class)
                .permit(Trigger.ChromeClosed, RobotManagementState.Start)
                .permitDynamic(_robotSelectedTrigger, new Func2<RobotManagementItemView, RobotManagementState>() {
                    @Override
                    public RobotManagementState call(RobotManagementItemView selectedRobotItemView) {
                        RobotManagementState state;
                        // Robots are compared by id, not by view, because the views may differ
                        // between the two taps.
                        if (selectedRobotItemView.getRobot().getRobotId() == _disconnectConfirmRobot.getRobotId()) {
                            state = RobotManagementState.Disconnecting;
                        } else {
                            showDisconnectConfirmation(false);
                            state = RobotManagementState.Selection;
                        }
                        return state;
                    }
                });

        // Further taps are ignored while the disconnect is in progress. Both the event and the
        // watchdog return to Searching for a fresh list.
        cfg.configure(RobotManagementState.Disconnecting).onEntryFrom(_robotSelectedTrigger, startDisconnecting, RobotManagementItemView.class)
                .ignore(Trigger.RobotSelected)
                .permit(Trigger.DisconnectTimeout, RobotManagementState.Searching)
                .permit(Trigger.RobotDisconnected, RobotManagementState.Searching);

        // Refresh searches again, and ChromeClosed closes the dialog.
        cfg.configure(RobotManagementState.NoRobotsFound).onEntry(showNoRobotsFoundUI)
                .permit(Trigger.Refresh, RobotManagementState.Searching)
                .permit(Trigger.ChromeClosed, RobotManagementState.Start);

        return cfg;
    }

    /**
     * Show the robot discovery dialog unless it is already shown
     *
     * @param activity
     */
    public static void showRobotDiscoveryDialog(FragmentActivity activity) {
        if (activity == null) {
            LoggingHelper.e(TAG, "Activity is null.");
            return;
        } else {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // A call made while an instance is still set does nothing, so repeated calls cannot
            // open a second dialog.
            if (mInstance == null) {
                mInstance = new RobotManagementViewDialogFragment();
                mInstance.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                mInstance.show(fm, "RobotManagementToggleFragment");
            }
        }
        return;
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, and its images are set from kImgIdTpls
        // before the base class uses the view.
        _rootView = inflater.inflate(R.layout.dialogfragment_rm_view_, container, false);
        WWUtil.applyImages(_rootView, kImgIdTpls);
        return _rootView;
    }

    /**
     * Posts EventDialogClosed and stops scanning before the dismiss, then unbinds drawables and
     * clears the static instance so showRobotDiscoveryDialog can create a new dialog.
     */
    public void dismiss() {
        LoggingHelper.i(TAG, "dismiss dialog");
        // Inform that the dialog is closed
        WWEventBus.getInstance().post(new EventDialogClosed());

        if (_robotManager != null) {
            _robotManager.stopScan();
        }
        super.dismiss();

        WWUtil.unbindDrawables(_rootView);

        mInstance = null;
    }

    /**
     * Register for system events and initialize the configuration
     */
    @Override
    public void onAttach(final Activity activity) {
        // The bus is registered here, so robot events can reach the state machine before onStart
        // fires ChromeOpened.
        super.onAttach(activity);
        _systemBus = EventBusFactory.getSystemBus();
        _systemBus.register(this);

        WWConfiguration.initialize(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        preventBackKeystroke();

        // The setup runs only while there is no manager. A failed factory call leaves the field
        // null, so the next onStart runs the setup again.
        if (_robotManager == null) {
            try {
                // The views are bound before the factory call, so BluetoothOff and Searching find
                // them ready. A BLUETOOTH_OFF error goes to BluetoothOff, and any other API error
                // closes the dialog through ChromeClosed.
                initialize(_rootView);
                _robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
                _state.fire(Trigger.ChromeOpened);

            } catch (APIException e) {
                if (e.getErrorCode() == APIException.ErrorCode.BLUETOOTH_OFF) {
                    _state.fire(Trigger.BluetoothIsOff);
                } else {
                    _state.fire(Trigger.ChromeClosed);
                }
            }
        }
    }

    /**
     * Cleanup everything before destroying the dialog
     */
    @Override
    public void onDestroy() {
        // Unregisters the bus, stops the scan and clears the static instance, in case the fragment
        // is destroyed without dismiss being called.
        LoggingHelper.d(TAG, "Lifecycle: onDestroy");
        super.onDestroy();

        WWUtil.unbindDrawables(getView());

        if (_systemBus != null) {
            _systemBus.unregister(this);
        }

        if (_robotManager != null) {
            _robotManager.stopScan();
        }

        mInstance = null;
    }

    /**
     * Initialize the views
     */
    private void initialize(View rootView) {
        // initialize the message to inform the Robot status
        _dialogMessage = (TextView) rootView.findViewById(R.id.rm_message);
        // Binds every view that the state actions use and applies fonts and localized text.
        // setFTUE then sets the first-run look and whether the close button shows.
        Helper.setTypeFace("fonts/bariol_regular.ttf", _dialogMessage, getActivity());

        //set the refresh text
        TextView refreshText = (TextView) rootView.findViewById(R.id.refresh_text);
        Helper.setTypeFace("fonts/bariol_regular.ttf", refreshText, getActivity());
        LocaManager.getInstance().setViewText(getActivity(), refreshText, R.string.rm_view_dialog_refreshrobots);

        //initialize some frames
        _emptyView = (RelativeLayout) rootView.findViewById(R.id.robot_view_empty);
        _robotFoundView = (RelativeLayout) rootView.findViewById(R.id.robot_found_view);
        _spinnerFrame = (ImageView) rootView.findViewById(R.id.spinning_wait);
        setSpinnerAnimation();

        _horizontalScroll = (HorizontalScrollView) rootView.findViewById(R.id.robot_views_scrollview);
        _refreshRobotsButtonFrame = (FrameLayout) rootView.findViewById(R.id.refresh_buttonframe);

        // close button closes the dialog
        setupCloseDialogButton(rootView);

        // set the FTUE
        setFTUE(rootView);
    }

    /**
     * Loads the spinner animation and steps it through 16 discrete frames per second. Example:
     * input 0.53 gives floor(8.48) / 16 = 0.5, so the output holds each value for 1000 / 16 = 62.5
     * ms.
     */
    private void setSpinnerAnimation() {
        final Animation spinnerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.waiting_spinner);
        spinnerAnimation.setInterpolator(new Interpolator() {
            private final int frameCount = 16;

            @Override
            public float getInterpolation(float input) {
                return (float) Math.floor(input * frameCount) / frameCount;
            }
        });
        spinnerAnimation.setDuration(1000);
        _spinnerFrame.setAnimation(spinnerAnimation);
    }

    /**
     * The close button fires ChromeClosed, so it closes the dialog in every state that permits
     * that trigger.
     */
    private void setupCloseDialogButton(View rootView) {
        _closeFragmentDialog = (ImageView) rootView.findViewById(R.id.dialogfragment_rm_close);
        _closeFragmentDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _state.fire(Trigger.ChromeClosed);
            }
        });
    }

    /**
     * Setup for First Time User Experience screen
     *
     * @param rootView
     */
    private void setFTUE(View rootView) {
        // The first-time user experience gets its own background and step message and hides the
        // close button. Other runs use the dark background and show the close button.
        RelativeLayout mainFrame = (RelativeLayout) rootView.findViewById(R.id.robot_views_holder);
        TextView step1MessageView = (TextView) rootView.findViewById(R.id.ftue_step1);

        // check if this is the first time user experience
        boolean isfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
        if (isfirstRun) {
            WWFlurry.logEvent("CHROME_FTUE");
            mainFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));

            // set the first message in the first time user experience
            step1MessageView.setVisibility(View.VISIBLE);
            LocaManager.getInstance().setViewText(getActivity(), step1MessageView, R.string.ftue_step1);
            Helper.setTypeFace("fonts/bariol_regular.ttf", step1MessageView, getActivity());
            showDialogCloseButton(false);

        } else {
            mainFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            step1MessageView.setVisibility(View.GONE);
            showDialogCloseButton(true);
        }
    }

    /**
     * Stops auto-connect if it is running. It returns true only when auto-connect was in the
     * AutoConnecting state, which tells startLookingForRobots to skip the scan.
     */
    private boolean handleAutoConnecting() {
        boolean result = false;
        AutoConnectManager autoCM = AutoConnectManager.getInstance();
        if (!autoCM.isStopped()) {
            AutoConnectState autoState = autoCM.stop();
            if (autoState == AutoConnectState.AutoConnecting) {
                // auto-connect was connecting a robot, so skip the search
                result = true;
            }
        }
        return result;
    }

    /**
     * Set the resource to message TextView
     *
     * @param resource
     */
    public void setDialogText(int resource) {
        // Sets the localized status line above the robot list.
        LocaManager.getInstance().setViewText(getActivity(), _dialogMessage, resource);
    }

    /**
     * Returns null for robots not listed in the last search result.
     */
    private RobotManagementItemView getRobotViewForRobot(Robot robot) {
        return _robotToViewMap.get(robot);
    }

    /**
     * Schedules handleSearchComplete kSEARCH_TIMEOUT_MS later. Any callback still pending from an
     * earlier search is removed first, so only the latest search reports.
     */
    private void startSearchTimer() {
        if (_searchTimer == null) {
            _searchTimer = new Handler();
        }
        // This removes the callback posted by the previous call, so repeated refreshes do not
        // deliver more than one result.
        _searchTimer.removeCallbacks(_robotSearchTimerCallback);

        _robotSearchTimerCallback = new Runnable() {
            @Override
            public void run() {
                handleSearchComplete();
            }
        };

        _searchTimer.postDelayed(_robotSearchTimerCallback, kSEARCH_TIMEOUT_MS);
    }

    /**
     * Merges the manager's connected, discovered and lost lists into one display list. Duplicates
     * and overlaps between the lists are logged as errors, and a robot that appears in the lost
     * list is never shown.
     */
    private void handleSearchComplete() {

        // get all the connected robots
        List<Robot> connectedList = _robotManager.getAllConnectedRobots();
        // The HashSet drops duplicates, so the size check shows whether the manager returned any.
        Set<Robot> connectedSet = new HashSet<Robot>(connectedList);
        LoggingHelper.v(TAG, "Connected Robots: %d", connectedList.size());
        if (connectedSet.size() != connectedList.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllConnectedRobots()");
        }

        // get all the discovered robots
        List<Robot> discoveredList = _robotManager.getAllDiscoveredRobots();
        Set<Robot> discoveredSet = new HashSet<Robot>(discoveredList);
        LoggingHelper.v(TAG, "Discovered Robots: %d", discoveredList.size());
        if (discoveredSet.size() != discoveredList.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllDiscoveredRobots()");
        }

        // get all the lost robots
        List<Robot> lostList = _robotManager.getAllLostRobots();
        Set<Robot> lostSet = new HashSet<Robot>(lostList);
        LoggingHelper.v(TAG, "Lost Robots: %d", lostList.size());
        if (lostSet.size() != lostList.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllLostRobots()");
        }

        // Each pairwise intersection below is only logged. The overlaps are then removed so that
        // each robot is displayed at most once.
        Set<Robot> intersectionSet;

        // c and d must be disjoint (should be true)
        intersectionSet = new HashSet<Robot>(connectedSet);
        intersectionSet.retainAll(discoveredSet);
        if (intersectionSet.size() > 0) {
            LoggingHelper.e(TAG,
                    "connected & discovered robot sets are not disjoint: c:%s d:%s",
                    Arrays.toString(WWUtil.robotNames(connectedSet)),
                    Arrays.toString(WWUtil.robotNames(discoveredSet)));
        }

        // l and d must be disjoint (should be true)
        intersectionSet = new HashSet<Robot>(lostSet);
        intersectionSet.retainAll(discoveredSet);
        if (intersectionSet.size() > 0) {
            LoggingHelper.e(TAG,
                    "lost & discovered robot sets are not disjoint: l:%s, d:%s",
                    Arrays.toString(WWUtil.robotNames(lostSet)),
                    Arrays.toString(WWUtil.robotNames(discoveredSet)));
        }

        // l and c must be disjoint (should be true)
        intersectionSet = new HashSet<Robot>(lostSet);
        intersectionSet.retainAll(connectedSet);
        if (intersectionSet.size() > 0) {
            LoggingHelper.e(TAG,
                    "lost & connected robot sets are not disjoint: l:%s, c:%s",
                    Arrays.toString(WWUtil.robotNames(lostSet)),
                    Arrays.toString(WWUtil.robotNames(connectedSet)));
        }

        // remove all overlaps between c & d,l and d & l
        connectedSet.removeAll(discoveredSet);
        connectedSet.removeAll(lostSet);
        discoveredSet.removeAll(lostSet);

        // combine all the items for display
        List<Robot> robotsDisplay = new ArrayList<Robot>();
        // Example: connected {A, B}, discovered {B, C}, lost {C, D} leaves connected {A} and
        // discovered {B}, so [A, B] is shown. Connected robots come first, and the order within
        // each group follows HashSet iteration.
        robotsDisplay.addAll(connectedSet);
        robotsDisplay.addAll(discoveredSet);

        // An empty list leads to NoRobotsFound, and any robots lead to Selection with this list.
        if (robotsDisplay.size() > 0) {
            _state.fire(_robotsFoundTrigger, robotsDisplay);
        } else {
            _state.fire(Trigger.RobotsNotFound);
        }
    }

    /**
     * Shows the connected state on the item and removes every other view from the list.
     */
    private void showConnectedView(RobotManagementItemView robotItemView) {
        setDialogText(R.string.rm_view_dialog_message_connected);
        robotItemView.showConnected(true);
        _refreshRobotsButtonFrame.setVisibility(View.GONE);
        LinearLayout viewContainer = (LinearLayout) _rootView.findViewById(R.id.robot_view_list);
        robotItemView.setActiveSettingsButton(false);

        // remove all views except for this one
        int viewItemIndex = viewContainer.indexOfChild(robotItemView);
        // A view that is not in the container, such as an auto-connected one, replaces the whole
        // list.
        if (viewItemIndex == -1) {
            viewContainer.removeAllViews();
            viewContainer.addView(robotItemView);
        } else {
            // Example: children [X, Y, Z] with Y at index 1. The first call leaves [Y, Z], and the
            // second removes 2 - 1 = 1 view, leaving [Y].
            viewContainer.removeViews(0, viewItemIndex);
            viewContainer.removeViews(1, viewContainer.getChildCount() - 1);
        }
    }

    /**
     * Searches the manager's current discovered list by robot id. An empty list counts as no
     * longer available.
     */
    private boolean robotNoLongerAvailable(Robot robot) {
        boolean noLongerAvailable = true;
        List<Robot> rList = _robotManager.getAllDiscoveredRobots();
        for (Robot dRobot : rList) {
            if (dRobot.getRobotId() == robot.getRobotId()) {
                noLongerAvailable = false;
                break;
            }
        }
        return noLongerAvailable;
    }

    /**
     * Chooses what follows a successful connect. On first run, or when an update is optional or
     * required, the firmware-update screen opens. Otherwise an unconfigured robot gets the
     * configure dialog, and any other robot gets the connected view. Every branch ends in
     * ConnectedDelayComplete.
     */
    private void handleRobotConnect(RobotManagementItemView robotItemView) {

        RobotImpl robot = (RobotImpl) robotItemView.getRobot();
        boolean isFirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
        boolean showUpdateScreen = false;

        // check if the robot needs a firmware update
        UpdateManager.RobotUpdateOption option = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot);
        // On first run the update screen is shown whatever update option is reported.
        showUpdateScreen = showUpdateScreen || isFirstRun;
        showUpdateScreen = showUpdateScreen || option == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL || option == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED;

        // In both dialog branches this dialog closes kDELAY_SHOW_DIALOG_MS after the new dialog
        // has been shown.
        if (showUpdateScreen) {
            showFirmwareUpdateScreen(robot);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _state.fire(Trigger.ConnectedDelayComplete);
                }
            }, kDELAY_SHOW_DIALOG_MS);
        } else if (robot.isUnconfigured()) {
            // An unconfigured robot gets the configure dialog, with the same delayed close as the
            // update screen.
            handleConfigureRobot(robot);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _state.fire(Trigger.ConnectedDelayComplete);
                }
            }, kDELAY_SHOW_DIALOG_MS);
        } else {
            handleConnectionComplete(robotItemView);
        }
    }

    /**
     * Shows the connected robot for kDELAY_CONNECT_MS, then closes the dialog through Start and
     * sends the robot its greeting animation.
     */
    private void handleConnectionComplete(final RobotManagementItemView robotItemView) {
        showConnectedView(robotItemView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The greeting is sent after the close trigger, so it plays while the dialog is
                // being dismissed.
                _state.fire(Trigger.ConnectedDelayComplete);

                // show personality animation
                playPersonalAnimationForRobot((RobotImpl)robotItemView.getRobot());
            }
        }, kDELAY_CONNECT_MS);
    }

    /**
     * Opens the configure dialog for the given robot's id on the activity's fragment manager.
     */
    private void handleConfigureRobot(Robot robot) {
        // show the robot configuration dialog
        FragmentActivity activity = getActivity();
        final FragmentManager fm = activity.getSupportFragmentManager();
        RobotManagementConfigureRobotDialogFragment dialog = RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId());
        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.show(fm, "RobotManagementConfigureRobotDialogFragment");
    }

    /**
     * Stops the scan through the factory's manager before the update dialog appears. An
     * APIException from that call is logged and the dialog is still shown.
     */
    private void showFirmwareUpdateScreen(Robot robot) {
        // stop scanning before updating
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        RobotManagementHardwareUpdateRobotDialogFragment dialog = new RobotManagementHardwareUpdateRobotDialogFragment(robot);
        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        try {
            RobotManagerFactory.getRobotManager(getActivity()).stopScan();
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
        dialog.show(fm, "RobotManagementHardwareUpdateRobotDialogFragment");
    }

    /**
     * Asks the configuration for a greeting animation that matches the robot type and its
     * personality index. A null name means the robot sends no animation.
     */
    private void playPersonalAnimationForRobot(RobotImpl robot) {
        // check if the robots need to show personality animation
        String animationName = WWConfiguration.animationNameForGreeting(robot.getRobotType(), robot.getPersonalityAnimationIndex());
        if (animationName != null) {
            robot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(getActivity(), animationName));
        }
    }

    /**
     * Allows a new connection only while the connected count is below the limit for this device
     * model and SDK. Example: with a limit of 2 and 2 robots connected, the connection is refused,
     * and a warning plus an analytics event record the refusal.
     */
    private boolean newConnectionAllowed(Robot robot) {
        boolean allowed = false;
        Integer maxConnectionsAllowed = AndroidDeviceSupport.GetMaxRobotConnection(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));
        if (_robotManager.getAllConnectedRobots().size() < maxConnectionsAllowed) {
            allowed = true;
        }
        if (!allowed) {
            LoggingHelper.w(TAG, "this device (%s) can't connect to more than %d robots.", Build.MODEL, maxConnectionsAllowed);

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("device_model", Build.MODEL);
            parameters.put("device_robot_capacity", String.format("%d", maxConnectionsAllowed));
            parameters.put("robot_type", (robot == null ? "none" : robot.getRobotType().toString()));
            WWFlurry.logEvent("ROBOT_DENIED_CAPACITY", parameters);

        }
        return allowed;
    }

    /**
     * Shows a pluralized toast with the device's robot limit, then fires ErrorDialogDismissed so
     * FailedConnection returns to Selection at once.
     */
    private void showNoNewConnectionsAllowed() {
        Activity activity = getActivity();
        Integer maxRobotsForDevice = AndroidDeviceSupport.GetMaxRobotConnection(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));
        // show message to user
        String originalMessageFormat = activity.getResources().getString(R.string.new_robot_connection_not_allowed_single);
        // The limit is passed both as the plural count and as a format argument, together with the
        // user-facing device name.
        String messageFormat = LocaManager.getInstance().formatPlr(maxRobotsForDevice, originalMessageFormat, AndroidDeviceSupport.GetUserFacingName(Build.MODEL),
                maxRobotsForDevice);
        Toast.makeText(activity, messageFormat, Toast.LENGTH_LONG).show();

        _state.fire(Trigger.ErrorDialogDismissed);
    }

    /**
     * Only option is acknowledging the restart advice. The button or a cancel returns
     * FailedConnection to Selection.
     */
    private void showDeviceRestartDialog() {
        LoggingHelper.d(TAG, "showDeviceRestartDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_btle_error_title));
        builder.setMessage(LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_device_restart_confirmation_text));
        builder.setPositiveButton(LocaManager.getInstance().formatSng(getActivity(), R.string.dialog_yes), _errorOnClickDismissListener);
        builder.setOnCancelListener(_errorCancelDismissListener);

        // Create and show the AlertDialog
        builder.show();
    }

    /**
     * Progress dialog without buttons. It is held in a field so that handleBluetoothRestarted can
     * dismiss it once Bluetooth is back on.
     */
    private void showBluetoothRestartingDialog() {
        AlertDialog.Builder bluetoothRestartingDialogBuilder = new AlertDialog.Builder(getActivity());
        bluetoothRestartingDialogBuilder.setMessage(LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_btle_restarting));
        this._restartingBluetoothDialog = bluetoothRestartingDialogBuilder.create();
        _restartingBluetoothDialog.show();
    }

    /**
     * Does nothing when the restarting dialog was never created.
     */
    private void hideBluetoothRestartingDialog() {
        if (this._restartingBluetoothDialog != null) {
            this._restartingBluetoothDialog.dismiss();
        }
    }

    /**
     * Asks before restarting Bluetooth. Yes watches adapter broadcasts and turns the adapter off,
     * which re-enters FailedConnection and turns it back on; STATE_ON then leads to Searching. No
     * or a cancel returns to Selection.
     */
    private void showBluetoothRestartDialog() {
        LoggingHelper.d(TAG, "showBluetoothRestartDialog");

        // now confirm the user really wants to do this
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_btle_error_title));
        builder.setMessage(LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_btle_restart_confirmation_text));
        builder.setPositiveButton(LocaManager.getInstance().formatSng(getActivity(), R.string.dialog_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // monitor bt state
                listenToBluetoothStateChange(true);
                // The receiver is registered before the adapter is toggled, so the resulting state
                // broadcasts are not missed.
                showBluetoothRestartingDialog();

                // turn bt off or on depending on the current state
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // When the adapter is already off, enabling it directly produces STATE_ON, and
                    // the off step is skipped.
                    BluetoothAdapter.getDefaultAdapter().disable();
                } else {
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
            }
        });
        builder.setNegativeButton(LocaManager.getInstance().formatSng(getActivity(), R.string.dialog_no), _errorOnClickDismissListener);
        builder.setOnCancelListener(_errorCancelDismissListener);

        // Create and show the AlertDialog
        builder.show();
    }

    /**
     * Notification dialog whose button fires ErrorDialogAcknowledged, which leads from
     * FailedConnection to Searching. A cancel counts as a dismissal.
     */
    private void showNotificationDialog() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        NotificationDialogFragment dialog = new NotificationDialogFragment(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _state.fire(Trigger.ErrorDialogAcknowledged);
            }
        });
        dialog.setOnCancelListener(_errorCancelDismissListener);
        dialog.show(fm, "RobotManagementItemFragment");
    }

    /**
     * Entry action of BluetoothOff. The OK button enables the adapter without closing the dialog,
     * and the resulting STATE_ON broadcast moves the machine to Searching, whose exit handling
     * closes the dialog.
     */
    Action showBluetoothOffError = new Action() {
        @Override
        public void doIt() {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocaManager.getInstance().formatSng(getActivity(), R.string.error_bluetooth_is_off));
            builder.setMessage(LocaManager.getInstance().formatSng(getActivity(), R.string.error_bluetooth_turn_on));
            // A listener is set here only so that the button is created. The real click handling
            // is attached once the dialog is shown.
            builder.setPositiveButton(LocaManager.getInstance().formatSng(getActivity(), R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the click is handled by the listener set in onShow
                }
            });
            _btleEnableDialog = builder.create();

            // The click listener is swapped on the button view after show, which replaces the
            // builder's listener, so clicking OK does not dismiss the dialog.
            _btleEnableDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button accept = _btleEnableDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    accept.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter adaptor = manager.getAdapter();
                            adaptor.enable();
                        }
                    });
                }
            });

            // set on cancel listener
            _btleEnableDialog.setOnCancelListener(_errorCancelDismissListener);
            // The receiver is registered before showing, so the STATE_ON broadcast from the OK
            // button is caught. The BluetoothOff exit action unregisters it.
            listenToBluetoothStateChange(true);
            _btleEnableDialog.show();
        }
    };

    /**
     * This mBluetoothStateChange is listener used to handle the state of bluetoothAdapter.
     */
    private final BroadcastReceiver mBluetoothStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to ERROR, which falls through to the logging default
                // branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        _state.fire(Trigger.BluetoothTurnedOff);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LoggingHelper.d(TAG, "Bluetooth turning off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        _state.fire(Trigger.BluetoothTurnedOn);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LoggingHelper.d(TAG, "Bluetooth turning on...");
                        break;
                    default:
                        LoggingHelper.d(TAG, "Received unhandled BluetoothAdapter.ACTION_STATE_CHANGED. state: %d", state);
                }
            }
        }
    };

    /**
     * Exit action of BluetoothOff. It runs before the entry action of Searching, so
     * startLookingForRobots sees a manager obtained now that Bluetooth is on.
     */
    Action bluetoothTurnedOn = new Action() {
        @Override
        public void doIt() {
            try {
                // Any exception here is logged. The receiver is removed afterwards in every case.
                if (_robotManager == null) {
                    _robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
                }
                _btleEnableDialog.dismiss();
            } catch (Exception e) {
                LoggingHelper.w(TAG, "still cannot instantiate manager even though bluetooth is now enabled!");
            }

            listenToBluetoothStateChange(false);
        }
    };

    /**
     * Routes robot item view callbacks into the state machine.
     */
    private RobotManagementItemView.TouchInterface onRobotViewTouch = new RobotManagementItemView.TouchInterface() {
        @Override
        public void onTouchEvent(RobotManagementItemView item) {
            // fire event
            _state.fire(_robotSelectedTrigger, item);
        }

        // The settings button on a connected robot opens its configure dialog and closes this one.
        // On any other robot it starts a new search.
        @Override
        public void onTouchSettingsButtonEvent(RobotManagementItemView item) {

            // if this robot is already connected, then show the robot configuration dialog
            Robot robot = item.getRobot();
            if (robot.isConnected()) {
                handleConfigureRobot(robot);
                dismiss();
            } else {
                _state.fire(Trigger.Refresh);
            }
        }
    };



    /**
     * Shows the refresh button and makes it fire Refresh, which Selection maps back to Searching.
     */
    private void setRefreshButton(View rootView) {
        _refreshRobotsButtonFrame.setVisibility(View.VISIBLE);
        _refreshRobotsButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _state.fire(Trigger.Refresh);
            }
        });
    }

    /**
     * Cleanup Receivers
     */
    @Override
    public void onDetach() {
        // Stops bus delivery, cancels a pending search result and removes the Bluetooth receiver,
        // so nothing fires triggers on a detached fragment.
        if (_systemBus != null) {
            _systemBus.unregister(this);
        }

        if (_searchTimer != null) {
            _searchTimer.removeCallbacks(_robotSearchTimerCallback);
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is expected whenever no Bluetooth prompt or restart was active.
        try {
            listenToBluetoothStateChange(false);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }

        // Runs before super.onDetach.
        cleanupHack();
        super.onDetach();
    }

    /**
     * Uses reflection to set the support Fragment's private mChildFragmentManager field to null.
     * If the field is missing or inaccessible, the error is rethrown as a RuntimeException.
     */
    private void cleanupHack() {
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * true sets the confirm message, hides the refresh button, highlights the remembered robot and
     * greys out the rest. false only clears the highlight and the greying. The remembered robot
     * must already be set.
     */
    private void showDisconnectConfirmation(Boolean show) {
        // gray out other views
        if (show) {
            setDialogText(R.string.rm_view_dialog_message_confirmdisconnect);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
        }
        // Only views in the last search list are affected. Views are matched to the remembered
        // robot by id.
        for (RobotManagementItemView robotItemView : _robotToViewMap.values()) {
            if (robotItemView.getRobot().getRobotId() == _disconnectConfirmRobot.getRobotId()) {
                robotItemView.showDisconnectConfirmation(show);
            } else {
                robotItemView.showGreyedOut(show);
            }
        }
    }

    /**
     * Sends one Speaker command. If building it throws APIException, the failure is logged and
     * nothing is sent to the robot.
     */
    private void playSound(Robot robot, String sound, double volume) {
        RobotCommandSet command = RobotCommandSet.emptySet();
        try {
            command.addCommandSound(new Speaker(sound, volume));
        } catch (APIException e) {
            LoggingHelper.w(TAG, "Could not play the sound %s on connect", sound);
            e.printStackTrace();
            return;
        }
        robot.sendCommandSet(command);
        LoggingHelper.v(TAG, "Start playing connect sound");
    }

    /**
     * Shows or hides the close image's parent container, not the image itself.
     */
    private void showDialogCloseButton(boolean enable) {
        ((View) _closeFragmentDialog.getParent()).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Consumes every back key event once the root view has focus, so the back key cannot close the
     * dialog past the state machine.
     */
    private void preventBackKeystroke() {
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    // EVENT HANDLERS

    public void onEventMainThread(RobotConnected event) {
        // Main-thread bus handler. Searching and Selection move to Connected, and Connecting and
        // Connected ignore the event.
        _state.fire(_robotConnectedTrigger, event);
    }

    public void onEventMainThread(RobotDisconnected event) {
        // Disconnecting and Searching react to this event. Selection and FailedConnection ignore
        // it, and other states report it as unhandled.
        _state.fire(_robotDisconnectedTrigger, event);
    }

    /**
     * Only Searching and Connecting handle this event. Connecting re-enters itself and retries.
     */
    public void onEventMainThread(RobotConnectionFailed event) {
        _state.fire(_robotConnectionFailedTrigger, event);
    }

    /**
     * Register or unregister the receiver for bluetooth state changes
     */
    private void listenToBluetoothStateChange(boolean listen) {
        // Registers or unregisters the adapter-state receiver on the current activity. With no
        // activity attached it only logs and returns.
        Context ctxt = getActivity();
        if (ctxt == null) {
            LoggingHelper.e(TAG, "Activity is null");
            return;
        }

        if (listen) {
            ctxt.registerReceiver(mBluetoothStateChange, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            ctxt.unregisterReceiver(mBluetoothStateChange);
        }
    }
}
