/*
 * Manages one robot's Bluetooth LE GATT link through a stateless4j state machine that moves from
 * Idle through connecting, clearing the service cache, discovering and checking services, to
 * Connected, and then on through disconnecting or failing. Public calls such as connect,
 * disconnect and resetConnection mostly just fire triggers. The entry and exit actions near the
 * end of the class do the work, and the GATT callback overrides turn Android's asynchronous
 * results into further triggers. Writes, notification and disconnect requests go through a
 * BTQueueWorker handler that exists only during a connection attempt. Read, write and change
 * results are mapped from UUID to W2Characteristic and posted as events on the BTCallbackThread
 * handler. The current gatt, both characteristic maps, the attempt counter and lastError are
 * shared between Bluetooth callback threads, the main looper and the callback thread's handler.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.APIException.ErrorCode;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.connection.RobotConnectionException;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotCharacteristicEvent;
import com.w2.impl.engine.events.btle.RobotCharacteristicRead;
import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorEvent;
import com.w2.impl.engine.events.btle.RobotDescriptorRead;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.connection.BTCallbackThread;
import com.w2.impl.engine.robots.connection.BTQueueWorker;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.CommandMessageBuilder;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.engine.robots.connection.DisconnectMessage;
import com.w2.impl.engine.robots.connection.EnableNotificationsMessage;
import com.w2.impl.engine.robots.connection.RobotConnectionStateInternal;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instance is passed to connectGatt, so Android delivers every GATT callback for the link it
 * opens to this object.
 */
public class RobotConnection extends BluetoothGattCallback {
    private static final String TAG = "RobotConnection";
    /**
     * Pause taken on the service discovery handler between a successful cache refresh and firing
     * ServiceCacheCleared.
     */
    private static final int SVC_CACHE_SLEEP_PERIOD_MILLIS = 500;
    /**
     * Base delay for the pending discovery check; registerDiscoveryRetry caps its computed delay
     * at this value.
     */
    private static final int SVC_DISCOVERY_RETRY_PERIOD_MILLIS = 15000;
    /**
     * Limit on discoverServices requests: the timed check asks again only while fewer than this
     * many have been made, and otherwise fails the connection.
     */
    private static final int MAX_SERVICE_DISCOVERY_ATTEMPTS = 5;

    /**
     * UUIDs of the services searched in processCharacteristics. They are parsed once at class load
     * from RobotControl's strings, so a malformed string makes UUID.fromString throw during class
     * initialisation.
     */
    private static final UUID[] SERVICE_IDS;
    static {
        String[] serviceIds = RobotControl.getServiceIds();
        SERVICE_IDS = new UUID[serviceIds.length];
        for (int i=0; i<serviceIds.length; i++) {
            SERVICE_IDS[i] = UUID.fromString(serviceIds[i]);
        }
    }

    /**
     * The system bus is handed to BTCallbackThread; robotBus and internalRobotBus receive
     * subscribers through subscribe and unsubscribe.
     */
    private final EventBus systemBus;
    private final EventBus robotBus;
    private final EventBus internalRobotBus;
    private final RobotManagerImpl robotMgr;

    private final int deviceId;
    /**
     * Current GATT handle, replaced on the UI thread by initConnection; onConnectionStateChange
     * treats callbacks carrying any other handle as stale.
     */
    private BluetoothGatt gatt;
    private final BTCallbackThread btCallbackThread;
    /**
     * Outgoing queue, recreated for each connection attempt and set to null by the disconnect
     * action, so callers check it before use.
     */
    private BTQueueWorker btQueueWorker;
    /**
     * Connection state machine; the discovery actions and the retry runnable also use it as their
     * lock.
     */
    private final StateMachine<RobotConnectionState, Trigger> state;

    /**
     * Same handler as btCallbackThread's, so cache-clear pauses, discovery checks and posted
     * events all run in order on that one thread.
     */
    private final Handler serviceDiscoveryHandler;
    private Context ctxt;
    private APIException exception;
    /**
     * Error from the latest failing step; handleFailed posts it in RobotConnectionFailed and the
     * disconnect action clears it.
     */
    private RobotConnectionException lastError;
    /**
     * Counts discoverServices calls in the current connection; requestServiceDiscovery raises it,
     * the timed check reads it, and disconnect resets it to zero.
     */
    private int numServiceDiscoveryAttempts = 0;
    /**
     * Start and end of the last Connected period: the start is set on entering Connected, the end
     * on entering Disconnecting.
     */
    private Date btSessionBegin = null;
    private Date btSessionEnd = null;
    /**
     * Characteristics found for this robot, keyed by W2Characteristic; filled in
     * processCharacteristics and cleared by a successful refresh and by disconnect. The wrapper
     * synchronizes each single call.
     */
    private final Map<W2Characteristic, BluetoothGattCharacteristic> robotCharacteristics =
            Collections.<W2Characteristic, BluetoothGattCharacteristic>synchronizedMap(
            new EnumMap<W2Characteristic, BluetoothGattCharacteristic>
            (W2Characteristic.class));
    // a quick lookup map for finding which W2Char (Robot Instruction Set) has a certain id
    // filled while processing the discovered services
    private final Map<UUID,W2Characteristic> characteristicIdLookupMap = new ConcurrentHashMap<>();

    /**
     * Main-looper handler used for the delayed gatt close after disconnect and for the delayed
     * connected announcement.
     */
    private Handler connectionHandler = new Handler(Looper.getMainLooper());
    /**
     * constructor without dependency injection
     */
    public RobotConnection(int deviceId, RobotManagerImpl robotMgr) {
        // Uses the shared system bus and the per-device robot and internal buses from the
        // factories.
        this(deviceId, robotMgr,
                EventBusFactory.getSystemBus(),
                EventBusFactory.getRobotEventBus(deviceId),
                EventBusFactoryInternal.getRobotInternalEventBus(deviceId));
    }

    /**
     * constructor with dependency injection
     */
    public RobotConnection(int deviceId, RobotManagerImpl robotMgr, EventBus systemBus,
                           EventBus robotBus, EventBus internalRobotBus) {
        this.deviceId = deviceId;
        this.robotMgr = robotMgr;
        this.systemBus = systemBus;
        this.robotBus = robotBus;
        this.internalRobotBus = internalRobotBus;

        StateMachineConfig<RobotConnectionState, Trigger> cfg = configureFSM();
        // The machine starts in Idle, where only Connect leads anywhere.
        state = new StateMachine<>(RobotConnectionState.Idle, cfg);

        // Any trigger not configured for the current state is logged and turned into Reset. For
        // example, ServiceCacheCleared arriving while Connected fires Reset and moves the machine
        // to Disconnecting.
        state.onUnhandledTrigger(new Action2<RobotConnectionState, Trigger>() {
            @Override
            public void doIt(RobotConnectionState robotConnectionState, Trigger trigger) {
                LoggingHelper.d(TAG, "Unknown trigger %s while in state %s", trigger.name(),
                        robotConnectionState.name());
                state.fire(Trigger.Reset);
            }
        });

        // Created once per connection object and kept across reconnections; its handler serves
        // both event posting and discovery timing.
        btCallbackThread = new BTCallbackThread(this.systemBus, this.robotBus, this.internalRobotBus);
        serviceDiscoveryHandler = btCallbackThread.getHandler();
    }

    /**
     * Builds the transition table. Entry actions run while their trigger is being fired, so an
     * action that fires a trigger itself, as requestServiceDiscovery does with DiscoveryRequested,
     * moves the machine on from inside that action.
     */
    private StateMachineConfig<RobotConnectionState, Trigger> configureFSM() {
        StateMachineConfig<RobotConnectionState, Trigger> cfg = new StateMachineConfig<>();
        // Reset and Disconnect are ignored here, so a disconnect before any connect does nothing.
        cfg.configure(RobotConnectionState.Idle)
                .permit(Trigger.Connect, RobotConnectionState.Connecting)
                .ignore(Trigger.Reset)
                .ignore(Trigger.Disconnect);

        // Entering Disconnected runs the disconnect action, which stops the worker and schedules
        // the gatt close.
        cfg.configure(RobotConnectionState.Disconnected)
                .onEntry(disconnect)
                .permit(Trigger.Connect, RobotConnectionState.Connecting)
                .ignore(Trigger.Reset)
                .ignore(Trigger.Disconnect)
                .ignore(Trigger.DisconnectComplete)
                .ignore(Trigger.ServiceCacheCleared);

        // Entering Connecting opens a gatt; a repeated Connect reenters and opens another.
        // DisconnectComplete or ConnectionError before the link is up lead to Failed.
        cfg.configure(RobotConnectionState.Connecting)
                .onEntry(connect)
                .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.ClearServiceCache)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .ignore(Trigger.ServicesDiscovered)
                .permit(Trigger.DisconnectComplete, RobotConnectionState.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionState.Failed)
                .permitReentry(Trigger.Connect);

        // Reached only from ResetConnection once its disconnect completes; after that it follows
        // the same path as Connecting.
        cfg.configure(RobotConnectionStateInternal.AutoConnect)
                .onEntry(autoConnect)
                .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.ClearServiceCache)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .ignore(Trigger.Connect);

        // the BLE service cache is cleared before service discovery starts
        cfg.configure(RobotConnectionStateInternal.ClearServiceCache)
                .onEntry(clearServiceCache)
                .permit(Trigger.ServiceCacheCleared, RobotConnectionStateInternal.RequestingServiceDiscovery)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .ignore(Trigger.Connect);

        // a service discovery request needs to be submitted after the service cache is cleared
        cfg.configure(RobotConnectionStateInternal.RequestingServiceDiscovery)
                .onEntry(requestServiceDiscovery)
                .permit(Trigger.DiscoveryRequested, RobotConnectionStateInternal.AwaitingServiceDiscovery)
                .permit(Trigger.ServicesDiscovered, RobotConnectionStateInternal.ProcessingServices)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .permit(Trigger.Connect, RobotConnectionStateInternal.Connecting)
                .permitReentry(Trigger.GattConnectionComplete);

        // A timed check is scheduled on entry and cancelled on every exit, so a discovery result
        // or a disconnect leaves no stale check behind. A late GattConnectionComplete sends the
        // machine back to request discovery again.
        cfg.configure(RobotConnectionStateInternal.AwaitingServiceDiscovery)
                .onEntry(registerDiscoveryRetry)
                .permit(Trigger.RequestServiceDiscovery, RobotConnectionStateInternal.RequestingServiceDiscovery)
                .permit(Trigger.ServicesDiscovered, RobotConnectionStateInternal.ProcessingServices)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .permit(Trigger.Connect, RobotConnectionStateInternal.Connecting)
                .permit(Trigger.GattConnectionComplete, RobotConnectionStateInternal.RequestingServiceDiscovery)
                .onExit(cancelDiscoveryRetry);

        // Leads to Connected only when every expected characteristic is present; repeated
        // ServicesDiscovered results are ignored while processing runs.
        cfg.configure(RobotConnectionStateInternal.ProcessingServices)
                .onEntry(processServices)
                .permit(Trigger.AllServicesFound, RobotConnectionStateInternal.Connected)
                .permit(Trigger.MissingExpectedServices, RobotConnectionStateInternal.Failed)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .ignore(Trigger.ServicesDiscovered)
                .ignore(Trigger.Connect);

        // Leaves via Disconnect or Reset to Disconnecting, via ResetAndConnect to ResetConnection,
        // and via ConnectionError or an unrequested DisconnectComplete to Failed.
        cfg.configure(RobotConnectionStateInternal.Connected)
                .onEntry(connectionEstablished)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnecting)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Failed)
                .permit(Trigger.ResetAndConnect, RobotConnectionStateInternal.ResetConnection)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnecting)
                .ignore(Trigger.GattConnectionComplete)
                .ignore(Trigger.Connect);

        // Waits for the GATT DisconnectComplete; a repeated Disconnect or Reset reenters and sends
        // the disconnect again.
        cfg.configure(RobotConnectionStateInternal.Disconnecting)
                .onEntry(handleDisconnected)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Disconnected)
                .permitReentry(Trigger.Disconnect)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Failed)
                .permitReentry(Trigger.Reset)
                .ignore(Trigger.Connect);

        // Drops the link and, on DisconnectComplete, goes to AutoConnect to connect again, or on
        // ConnectionError to Connecting. The exit action runs the disconnect teardown before
        // either target's entry action.
        cfg.configure(RobotConnectionStateInternal.ResetConnection)
                .onEntry(resetConnection)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.AutoConnect)
                .permit(Trigger.ConnectionError, RobotConnectionStateInternal.Connecting)
                .permitReentry(Trigger.Reset)
                .permitReentry(Trigger.ResetAndConnect)
                .onExit(disconnect);

        // The entry action reports the error and tears down. Disconnect, DisconnectComplete or
        // Reset then move to Disconnected, whose entry runs the teardown again, while Connect
        // starts over.
        cfg.configure(RobotConnectionStateInternal.Failed)
                .onEntry(handleFailed)
                .permit(Trigger.Disconnect, RobotConnectionStateInternal.Disconnected)
                .permit(Trigger.DisconnectComplete, RobotConnectionStateInternal.Disconnected)
                .permit(Trigger.Connect, RobotConnectionStateInternal.Connecting)
                .ignore(Trigger.ServiceCacheCleared)
                .ignore(Trigger.RequestServiceDiscovery)
                .ignore(Trigger.ServicesDiscovered)
                .permit(Trigger.Reset, RobotConnectionStateInternal.Disconnected);

        return cfg;
    }

    /**
     * this will initiate the bluetooth low energy connection
     */
    public RobotConnection connect(Context ctxt) {
        // The context is stored before firing because initConnection passes it to connectGatt.
        // From Idle or Disconnected Connect starts a connection, and from Connecting it restarts
        // one.
        this.ctxt = ctxt;

        state.fire(Trigger.Connect);
        return this;
    }

    public boolean isConnected() {
        // Only the internal Connected state counts, so a robot still processing services is not
        // connected and writeCommandPacket refuses writes.
        return  state.getState() == RobotConnectionStateInternal.Connected;
    }

    public void disconnect() {
        // Ignored in Idle and Disconnected; from Failed it goes straight to Disconnected.
        state.fire(Trigger.Disconnect);
    }

    public void resetConnection() {
        // Only Connected and ResetConnection handle ResetAndConnect; any other state treats it as
        // unhandled and fires Reset instead.
        state.fire(Trigger.ResetAndConnect);
    }

    public int getRobotId() {
        return deviceId;
    }

    public RobotConnectionState getState() {
        // May return one of the internal states as well as the public ones.
        return state.getState();
    }

    public Context getContext() {
        return ctxt;
    }

    public BluetoothGattCharacteristic getCharacteristic(W2Characteristic w2Characteristic) {
        // Returns null until ProcessingServices has stored the characteristic, and again after a
        // refresh or disconnect clears the map.
        return robotCharacteristics.get(w2Characteristic);
    }

    public W2Characteristic getCharacteristicName(UUID uuid) {
        // Returns null for UUIDs missing from RobotControl's table for this robot; the GATT
        // callbacks drop events whose lookup gives null.
        return characteristicIdLookupMap.get(uuid);
    }

    public RobotAdvertisementData getRobotAdvertisementData() {
        // processCharacteristics reads the robot id from this data to choose its UUID table.
        return robotMgr.getRobotAdvertisementData(deviceId);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    private void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void subscribe(Object obj) {
        // Registers on both per-robot buses, so the object receives both public and internal
        // events.
        robotBus.register(obj);
        internalRobotBus.register(obj);
    }

    public void unsubscribe(Object obj) {
        robotBus.unregister(obj);
        internalRobotBus.unregister(obj);
    }

    public void setEnableNotifications(W2Characteristic ch, boolean enabled) {
        // If the characteristic has not been found yet, null is passed on inside the message.
        BluetoothGattCharacteristic characteristic = robotCharacteristics.get(ch);
        setEnableNotifications(characteristic, enabled);
    }

    public void setEnableNotifications(BluetoothGattCharacteristic ch, boolean enabled) {
        // The request goes through the worker's queue; with no worker, before connecting or after
        // teardown, it is dropped without notice.
        Message msg = new Message();
        msg.obj = new EnableNotificationsMessage(ch, enabled);
        if (btQueueWorker != null) {
            btQueueWorker.getHandler().sendMessage(msg);
        }
    }

    private void sendDisconnect() {
        // Reads the field once, so the check and the send use the same worker even if teardown
        // clears the field meanwhile.
        BTQueueWorker worker = btQueueWorker;
        if (worker != null) {
            Message msg = new Message();
            msg.obj = new DisconnectMessage();
            worker.getHandler().sendMessage(msg);
        } else {
            if (getGatt() != null) {
                getGatt().disconnect();
            }
        }
    }

    public void writeCommandPacket(W2Characteristic w2Char, CommandPacketWriter writer,
                                   CommandMessage.WriteType writeType) {
        // Writes are accepted only while Connected, when a worker exists; a null writer is
        // ignored.
        if (isConnected()) {
            if (writer != null) {
                Message msg = CommandMessageBuilder.newBuilder()
                        .setW2Characteristic(w2Char)
                        .setWriteType(writeType)
                        .setCommandPacketWriter(writer)
                        .build();
                btQueueWorker.getHandler().sendMessage(msg);
            }
        } else {
            LoggingHelper.e(TAG, "RobotConnection must be in connected state to write a command packet");
        }
    }

    /**
     * Writes each array in bytePackets to the specified W2Characteristic
     *
     * @param w2Char characteristic to which packets should be written
     * @param bytePackets array containing packets
     * @param writeType write type to pass to the BluetoothGatt api
     */
    public void sendPackets(W2Characteristic w2Char, byte[][] bytePackets,
                            CommandMessage.WriteType writeType) {
        // Each packet becomes its own queued write, in array order; for example, three packets
        // give three messages to the worker.
        LoggingHelper.d(TAG, "Writing %d packets", bytePackets.length);
        for (byte[] packet : bytePackets) {
            LoggingHelper.d(TAG, "Writing packet: %s", Utils.byteArrayToHexString(packet));
            writeCommandPacket(w2Char, new ByteArrayPacketWriter(packet), writeType);
        }
    }

    // start BluetoothGattCallback methods

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // Only callbacks for the gatt currently held drive the state machine. A handle that
        // initConnection closed and replaced can still report, and it is logged and ignored.
        BluetoothGatt myGatt = getGatt();
        RobotConnectionState state = this.state.getState();
        if (gatt == myGatt) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                LoggingHelper.i(TAG, "onConnectionStateChange: connected to gatt (%s) from state: %s",
                        gatt.getDevice().getAddress(), this.state.getState().name());
                // In Connecting or AutoConnect this starts the cache clear; in
                // RequestingServiceDiscovery or AwaitingServiceDiscovery it asks for discovery
                // again; in Connected it is ignored.
                this.state.fire(Trigger.GattConnectionComplete);
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A clean disconnect becomes DisconnectComplete: Disconnecting goes to
                // Disconnected, ResetConnection to AutoConnect, and an unrequested one from
                // Connected or Connecting to Failed.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LoggingHelper.i(TAG, "onConnectionStateChange: disconnected from gatt (%s) from state: %s",
                            gatt.getDevice().getAddress(), this.state.getState().name());
                    this.state.fire(Trigger.DisconnectComplete);
                } else {
                    LoggingHelper.e(TAG, "onConnectionStateChange: unable to disconnect from gatt (%s) from state: %s, triggering connection error, status:%s",
                            gatt.getDevice().getAddress(), this.state.getState().name(), status);
                    // A disconnect with a non-success status is recorded with that status so
                    // handleFailed can report it.
                    lastError = new RobotConnectionException("Bluetooth disconnected with status: " + status,
                                getState(), ErrorCode.CONNECTION_GATT_FAILURE, status);
                    this.state.fire(Trigger.ConnectionError);
                }
            } else {
                // Intermediate connecting and disconnecting states are only logged.
                LoggingHelper.d(TAG, "onConnectionStateChange: connection state changed to (%d) from state: %s",
                        newState, this.state.getState().name());
            }
        } else {
            // callbacks from older gatt connections are ignored
            String myGattAddress = "empty";
            // No current gatt is logged as "empty".
            if (myGatt != null) myGattAddress = myGatt.getDevice().getAddress();
            LoggingHelper.w(TAG, "onConnectionStateChange: myGatt (%s) is not pointing to the current gatt (%s)",
                    myGattAddress, gatt.getDevice().getAddress());
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        LoggingHelper.d(TAG, "(%s) onServicesDiscovered: %d", state.getState().name(), status);

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success moves either discovery state to ProcessingServices. Its entry action,
                // and any trigger it fires, run inside this call, so exceptions from them land in
                // the catch below.
                state.fire(Trigger.ServicesDiscovered);
            } else {
                String msg = "Error during service discovery. BluetoothGatt status code: " + status;
                // A non-success status fails the connection from the discovery and processing
                // states.
                lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
                state.fire(Trigger.ConnectionError);
            }
        } catch (Exception ex) {
            String msg = "Unexpected exception during service discovery. Status code: " + status;
            // Any exception from the transition, including one thrown by processServices, becomes
            // a ConnectionError.
            lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
            LoggingHelper.w(ex, TAG, msg);
            state.fire(Trigger.ConnectionError);
        }
    }

    @Override
    public void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
        // Results are posted only when the UUID maps to a W2Characteristic, so results from
        // characteristics outside the robot's table never reach the buses.
        W2Characteristic w2Char = getCharacteristicName(characteristic.getUuid());
        postIfW2CharIsValid(new RobotCharacteristicRead(getRobot(), w2Char, characteristic));
    }

    @Override
    public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
                                      android.bluetooth.BluetoothGattCharacteristic characteristic,
                                      int status) {
        W2Characteristic w2Char = getCharacteristicName(characteristic.getUuid());
        postIfW2CharIsValid(new RobotCharacteristicWritten(getRobot(), w2Char, characteristic, status));
    }

    @Override
    public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic) {
        W2Characteristic w2Char = getCharacteristicName(characteristic.getUuid());
        // The value is read here, when the change is reported, and passed along with the event.
        postIfW2CharIsValid(new RobotCharacteristicChanged(getRobot(), w2Char, characteristic, characteristic.getValue()));
    }

    @Override
    public void onDescriptorRead(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
        // Descriptors are mapped through the UUID of the characteristic that owns them.
        W2Characteristic w2Char = getCharacteristicName(descriptor.getCharacteristic().getUuid());
        postIfW2CharIsValid(new RobotDescriptorRead(getRobot(), w2Char, descriptor, status));
    }

    @Override
    public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
        W2Characteristic w2Char = getCharacteristicName(descriptor.getCharacteristic().getUuid());
        postIfW2CharIsValid(new RobotDescriptorWritten(getRobot(), w2Char, descriptor, status));
    }
    // end BluetoothGattCallback methods

    public Robot getRobot() {
        // Fetched from the manager by device id on every call; the connected announcement checks
        // the result for null.
        return robotMgr.getRobot(deviceId);
    }

    private void initConnection(final boolean autoConnect) {
        // Stops the previous worker so only one queue feeds the gatt, then creates a fresh worker
        // for this attempt.
        if (btQueueWorker != null) {
            btQueueWorker.quitSafely();
        }
        btQueueWorker = new BTQueueWorker(this);
        // connectGatt runs on the UI thread, and the handle is stored only when that Runnable
        // runs, so for a short time after this method returns the gatt field can still hold the
        // old handle.
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = robotMgr.getDevice(deviceId);
                // An unknown device leaves the existing gatt as it was and opens nothing.
                if (device != null) {
                    // close prior gatt connection if it exists
                    BluetoothGatt existingGatt = getGatt();
                    if (existingGatt != null) {
                        LoggingHelper.i(TAG, "closing existing gatt before initializing connection: %s",
                                existingGatt.getDevice().getAddress());
                        // The old handle is closed before the new one replaces it.
                        existingGatt.close();
                    }
                    // The autoConnect flag comes from the caller, and this object becomes the
                    // handle's callback.
                    BluetoothGatt gatt = device.connectGatt(ctxt, autoConnect, RobotConnection.this);
                    setGatt(gatt);
                }
            }
        });
    }

    public double getBluetoothSessionSeconds() {
        // Returns seconds from the start of the last Connected period to its end, or to now while
        // it is still open. For example, a start at 10 000 ms with no end, read at 25 500 ms,
        // gives 15.5. Before any connection it returns zero.
        if (btSessionBegin == null) {
            return 0;
        } else {
            long dMillis, nowMillis = (btSessionEnd == null)
                    ? new Date().getTime() : btSessionEnd.getTime();
            dMillis = nowMillis - btSessionBegin.getTime();
            return dMillis / 1000.0;
        }
    }

    /**
     * Drops events whose UUID had no W2Characteristic mapping.
     */
    private void postIfW2CharIsValid(RobotCharacteristicEvent event) {
        if (event.getW2Char() != null) {
            postEvent(event);
        }
    }

    private void postIfW2CharIsValid(RobotDescriptorEvent event) {
        if (event.getW2Char() != null) {
            postEvent(event);
        }
    }

    private void postEvent(RobotEvent event) {
        // The event is wrapped in a Message, so it is posted on the callback thread rather than on
        // the caller's thread.
        Message msg = new Message();
        msg.obj = event;
        btCallbackThread.getHandler().sendMessage(msg);
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection to drop Android's cached service
     * list. When refresh reports success, both maps are cleared so stale entries cannot survive
     * into processing.
     */
    private boolean refreshServices() {
        boolean refreshed = false;
        try {
            BluetoothGatt currentGatt = gatt;
            // getMethod throws instead of returning null when the method is absent, so that case
            // ends in the catch, which fires ConnectionError and leaves the result false.
            Method method = currentGatt.getClass().getMethod("refresh");
            if (method != null) {
                refreshed = (Boolean) method.invoke(currentGatt);
                if (refreshed) {
                    characteristicIdLookupMap.clear();
                    robotCharacteristics.clear();
                }
            }
        } catch (Exception e) {
            String msg = "An exception occurred while refreshing device services";
            LoggingHelper.e(e, TAG, msg);
            lastError = new RobotConnectionException(msg, getState(), ErrorCode.BLUETOOTH_ERROR);
            state.fire(Trigger.ConnectionError);
        }
        return refreshed;
    }

    // begin FSM handlers

    Action connect = new Action() {
        // Entry action of Connecting: opens a new gatt with autoConnect false.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Connecting from model " + Build.MODEL);
            initConnection(false);
        }
    };

    Action autoConnect = new Action() {
        // Entry action of AutoConnect, reached after a reset's disconnect. It waits 100 ms on the
        // firing thread, then opens a new gatt the same way Connecting does; an interrupt only
        // ends the pause early.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.AutoConnecting");

            // short pause before reconnecting
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // ignore
            }

            initConnection(false);
        }
    };

    Action disconnect = new Action() {
        // Entry action of Disconnected, also run by handleFailed and on leaving ResetConnection.
        // It resets per-connection state, stops the worker, drops the context and schedules the
        // close of the current gatt 2000 ms later on the main looper.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Disconnected");
            // characteristicIdLookupMap is not cleared here; only refreshServices clears it.
            lastError = null;
            numServiceDiscoveryAttempts = 0;
            robotCharacteristics.clear();
            if (btQueueWorker != null) {
                btQueueWorker.quitSafely();
            }
            btQueueWorker = null;
            ctxt = null;

            // Captures the handle now so the delayed close can tell whether a newer connection has
            // replaced it.
            final BluetoothGatt disconnected = getGatt();
            connectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothGatt gatt = getGatt();
                    if (gatt != disconnected) {
                        return; // a newer connection has begun meanwhile: its gatt is not this one to close
                    }
                    if (gatt != null) {
                        LoggingHelper.i(TAG, "closing gatt upon disconnect, in state: %s", state.getState().name());
                        gatt.close();
                    }
                    // RobotDisconnected is posted only when the handle was still current; a
                    // superseded close posts nothing.
                    postEvent(new RobotDisconnected(getRobot(), "Robot disconnected"));
                }
            }, 2000L);
        }
    };

    Action clearServiceCache = new Action() {
        // Entry action of ClearServiceCache. After a successful refresh it waits
        // SVC_CACHE_SLEEP_PERIOD_MILLIS on the callback thread, not the caller's, then fires
        // ServiceCacheCleared so discovery is requested.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ClearServiceCache");
            boolean refreshed = refreshServices();
            if (refreshed) {
                serviceDiscoveryHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(SVC_CACHE_SLEEP_PERIOD_MILLIS);
                        } catch (InterruptedException ie) {
                            LoggingHelper.w(ie, TAG, "clearServiceCache interrupted while sleeping");
                        }
                        // If the machine left this state during the pause, the trigger is ignored
                        // in Disconnected and Failed and becomes a Reset in any other state.
                        state.fire(Trigger.ServiceCacheCleared);
                    }
                });
            } else {
                // refreshServices returns false both when refresh reports false and after its own
                // exception, which has already fired ConnectionError.
                String msg = "Failed to clear service cache before connection, refreshServices returned false.";
                lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
                state.fire(Trigger.ConnectionError);
            }
        }
    };

    Action requestServiceDiscovery = new Action() {
        // Entry action of RequestingServiceDiscovery. It starts discovery, counts the attempt and
        // moves to AwaitingServiceDiscovery, all under the state lock so the timed check cannot
        // run in between.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.RequestServiceDiscovery");
            synchronized (state) {
                BluetoothGatt gatt = getGatt();
                // The boolean result is not checked; a request that never produces a callback is
                // handled by the timed check.
                gatt.discoverServices();
                numServiceDiscoveryAttempts++;
                state.fire(Trigger.DiscoveryRequested);
            }
        }
    };

    Action registerDiscoveryRetry = new Action() {
        // Entry action of AwaitingServiceDiscovery; it replaces any pending check with one delayed
        // as computed below.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.AwaitingServiceDiscovery");
            synchronized (state) {
                // to prevent multiple pending callbacks from being queued
                serviceDiscoveryHandler.removeCallbacks(serviceDiscoveryRunnable);

                // The attempt count is at least one here because requestServiceDiscovery counts
                // the attempt before this state is entered, so the delay is always 15000 ms. For
                // example, attempt 1 gives min(15000, 15000) and attempt 3 gives min(45000,
                // 15000).
                long delay = Math.min(numServiceDiscoveryAttempts * SVC_DISCOVERY_RETRY_PERIOD_MILLIS, SVC_DISCOVERY_RETRY_PERIOD_MILLIS);
                serviceDiscoveryHandler.postDelayed(serviceDiscoveryRunnable, delay);
            }
        }
    };

    /**
     * Timed check. While still awaiting, it uses services the stack already holds, asks again
     * while under the limit, or fails. For example, after 4 attempts it requests a fifth, and
     * after 5 it fires ConnectionError.
     */
    Runnable serviceDiscoveryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (state) {
                // The state test drops a check that fires after the machine has moved on.
                if (getState() == RobotConnectionStateInternal.AwaitingServiceDiscovery) {
                    List<BluetoothGattService> svcs = getGatt().getServices();
                    if (!svcs.isEmpty()) {
                        // services are already available, so no further discovery request is made
                        state.fire(Trigger.ServicesDiscovered);
                    } else if (numServiceDiscoveryAttempts < MAX_SERVICE_DISCOVERY_ATTEMPTS) {
                        state.fire(Trigger.RequestServiceDiscovery);
                    } else {
                        String msg = String.format("Failed to discover services after %d attempts", MAX_SERVICE_DISCOVERY_ATTEMPTS);
                        lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
                        state.fire(Trigger.ConnectionError);
                    }
                }
            }
        }
    };

    Action cancelDiscoveryRetry = new Action() {
        // Exit action of AwaitingServiceDiscovery; removing the runnable keeps a queued check from
        // firing in a later state.
        @Override
        public void doIt() {
            synchronized (state) {
                serviceDiscoveryHandler.removeCallbacks(serviceDiscoveryRunnable);
            }
        }
    };

    Action processServices = new Action() {
        // Entry action of ProcessingServices. It stores the characteristics, then subtracts the
        // stored keys from those required for the robot's type. For example, if three are required
        // and two were stored, one remains and MissingExpectedServices leads to Failed.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ProcessingServices");
            synchronized (state) {
                BluetoothGatt gatt = RobotConnection.this.gatt;
                if (gatt != null) {
                    processCharacteristics(gatt);

                    RobotTypeInternal type = ((RobotImpl) getRobot()).getRobotTypeInternal();
                    LoggingHelper.d(TAG, "Checking if all characteristics found for robotType: %s", type.name());
                    LoggingHelper.d(TAG, "Characteristics: ");
                    for (Map.Entry<W2Characteristic, BluetoothGattCharacteristic> entry : robotCharacteristics.entrySet()) {
                        LoggingHelper.d(TAG, "%s  ---> %s", entry.getKey().name(), entry.getValue());
                    }
                    // keySet is a live view of the synchronized map, so removeAll subtracts
                    // whatever is stored at that moment.
                    Set<W2Characteristic> found = robotCharacteristics.keySet();
                    List<W2Characteristic> expected = new ArrayList<>(
                            Arrays.asList(W2Characteristic.getCharacteristicsFor(type)));
                    expected.removeAll(found);

                    // Anything left in expected is a missing characteristic.
                    if (expected.isEmpty()) {
                        state.fire(Trigger.AllServicesFound);
                    } else {
                        String msg = "Robot connection failed because some expected services were not found";
                        lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
                        state.fire(Trigger.MissingExpectedServices);
                    }
                } else {
                    String msg = "BluetoothGatt undefined while attempting to process services";
                    lastError = new RobotConnectionException(msg, getState(), ErrorCode.SERVICE_DISCOVERY_ERROR);
                    state.fire(Trigger.ConnectionError);
                }
            }
        }

        // Fills the UUID lookup from RobotControl's table for the advertised robot id, then walks
        // each known service. It keeps only characteristics that are both known and valid for the
        // robot type; the three packet characteristics also get notification requests queued on
        // the worker.
        private synchronized void processCharacteristics(BluetoothGatt gatt) {
            RobotAdvertisementData robotAd = getRobotAdvertisementData();
            int robotId = robotAd.getRobotId();
            // putAll adds to the map, so entries for an earlier robot id stay unless
            // refreshServices has cleared them.
            characteristicIdLookupMap.putAll(RobotControl.idToCharacteristicMap(robotId));

            LoggingHelper.v(TAG, "Found %d characteristics for robot type: %s",
                    characteristicIdLookupMap.size(),  getRobot().getRobotType().name());

            for (UUID serviceId : SERVICE_IDS) {
                BluetoothGattService service = gatt.getService(serviceId);
                // Services absent from the gatt are skipped; their characteristics then show up as
                // missing in the expected-set check.
                if (service != null) {
                    // log all characteristics of the service
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        LoggingHelper.v(TAG, "Found Service -> characteristic: %s -> %s",
                                service.getUuid(), ch.getUuid());
                    }

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid = characteristic.getUuid();
                        LoggingHelper.v(TAG, "Checking robot characteristic: %s", uuid.toString());
                        W2Characteristic chId = characteristicIdLookupMap.get(uuid);
                        W2Characteristic[] validChars = W2Characteristic.getCharacteristicsFor(((RobotImpl) getRobot()).getRobotTypeInternal());
                        // Unknown and unsupported characteristics are logged and left out of
                        // robotCharacteristics.
                        if (chId == null) {
                            LoggingHelper.w(TAG, "Found unknown robot characteristic with UUID: %s", uuid);
                        } else if (!Arrays.asList(validChars).contains(chId)) {
                            LoggingHelper.w(TAG, "Found unsupported robot characteristic with UUID: %s - %s for robotType %s",
                                    uuid, chId.toString(), getRobot().getRobotType().toString());
                        } else {
                            robotCharacteristics.put(chId, characteristic);
                            // Notification requests are queued in the order the characteristics
                            // are met.
                            if (chId == W2Characteristic.SENSOR_1_PACKET
                                    || chId == W2Characteristic.SENSOR_2_PACKET
                                    || chId == W2Characteristic.SHELL_PACKET) {
                                setEnableNotifications(characteristic, true);
                                robotCharacteristics.put(chId, characteristic);
                            }
                        }
                    }
                }
            }
        }
    };

    Action connectionEstablished = new Action() {
        // Entry action of Connected. It marks the session start at once but announces the
        // connection 1000 ms later on the main looper.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Connected");
            connectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Robot robot = getRobot();
                    String msg = String.format("Connected to %s", (robot == null ? "UNKNOWN" : robot.getName()));

                    // due to the delay, the connection may have already failed or disconnected
                    if (robot != null && RobotConnection.this.isConnected()) {
                        // The robot object is notified before RobotConnected is posted to
                        // subscribers.
                        LoggingHelper.i(TAG, "now letting everyone know that robot is now connected!");
                        ((RobotImpl)robot).onRobotConnected();
                        postEvent(new RobotConnected(robot, msg));
                    }
                }
            }, 1000L);

            // Clearing the end makes getBluetoothSessionSeconds count up to now while connected.
            btSessionBegin = new Date();
            btSessionEnd = null;
        }
    };

    Action handleDisconnected = new Action() {
        // Entry action of Disconnecting, including each reentry. It queues or sends a disconnect
        // and closes the session span, so a repeated Disconnect moves the end time forward.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Disconnecting");
            sendDisconnect();
            btSessionEnd = new Date();
        }
    };

    Action resetConnection = new Action() {
        // Entry action of ResetConnection. It only asks the link to drop; the DisconnectComplete
        // that follows moves the machine on to AutoConnect.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.ResetConnection");
            sendDisconnect();
        }
    };

    Action handleFailed = new Action() {
        // Entry action of Failed. It disconnects the gatt directly, posts the stored error if
        // there is one, then runs the same teardown as Disconnected, which clears lastError.
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "RobotConnectionState.Failed");
            getGatt().disconnect();
            // A failure without a recorded error, such as a clean DisconnectComplete while
            // Connecting, posts no RobotConnectionFailed.
            if (lastError != null) {
                postEvent(new RobotConnectionFailed(getRobot(), lastError));
            }
            disconnect.doIt();
        }
    };

    // end FSM handlers

    enum Trigger {
        /**
         * Inputs to the state machine, fired by the public methods, the GATT callbacks and the
         * entry actions themselves.
         */
        Connect,
        ConnectionError,
        GattConnectionComplete,
        ServiceCacheCleared,
        /**
         * Fired only by the timed discovery check.
         */
        RequestServiceDiscovery,
        /**
         * Fired only by requestServiceDiscovery.
         */
        DiscoveryRequested,
        ServicesDiscovered,
        MissingExpectedServices,
        AllServicesFound,
        Disconnect,
        DisconnectComplete,
        /**
         * Also fired for every unhandled trigger.
         */
        Reset,
        /**
         * Fired only by resetConnection.
         */
        ResetAndConnect
    }
}
