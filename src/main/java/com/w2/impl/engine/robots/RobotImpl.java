/*
 * Represents one robot and bridges the public Robot API to a RobotConnection, a CommandExecutor
 * and RobotControl lookups keyed by the integer robot id. Outgoing commands are built as
 * RobotCommandSets and passed to the executor. Name, colour and animation writes also queue a
 * peripheral reset and cache the new value with a timestamp, so reads go back to RobotControl only
 * after a newer advertisement scan. Incoming characteristic changes reach onEventBackgroundThread:
 * sensor packets are buffered (one for DOT, two for DASH) and handed to a HandlerThread that
 * parses them, records history, checks battery and gestures, and posts on the robot event bus.
 * Command set sequences are played by a 50 ms fixed-rate timer that calls cssTick.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotCommandSetSequenceStopped;
import com.w2.api.engine.events.RobotReceivedSerial;
import com.w2.api.engine.events.RobotSensorSetUpdated;
import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.CommandSetSequenceFrameFixed;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.component.commands.SetAnimationIndex;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.component.commands.SetRobotName;
import com.w2.impl.engine.component.commands.SetRobotPersonalityColor;
import com.w2.impl.engine.component.sensors.Battery;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotSensorIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.RobotReceivedCrashDumps;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotLowBattery;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.operators.RobotSensorHistoryInternal;
import com.w2.impl.engine.operators.RobotSensorSetImpl;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.RobotAutoConnectWorker;
import com.w2.impl.engine.robots.connection.RobotConnectionStateInternal;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.FileTransferManager;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.impl.utils.WWSettings;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.Preconditions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final concrete Robot whose identity for RobotControl calls is the int robotId, while address and
 * scan time come from the manager's advertisement data.
 */
public final class RobotImpl extends Robot {

    private static final String TAG = Robot.class.getSimpleName();
    
    /** List of all events which have been requested for the given robot */
    private List<GestureEvent> gestureEvents = new CopyOnWriteArrayList<GestureEvent>();
    /**
     * Created lazily on the first complete sensor packet and then reused, so all sensor sets are
     * parsed one after another on a single looper.
     */
    private SensorEventsProcessingThread eventProcessingThread;
    /** The robotId which is used to route calls to the native library. */
    private final int   robotId;
    /**
     * Cached name; robotNameTimestamp is compared with the advertisement scan time in getName to
     * decide whether the cache is stale.
     */
    private       String robotName = null;
    /**
     * Zero until the colour is first set or read, which makes it older than any real scan time.
     */
    private       long   personalityColorTimestamp = 0;
    private       RobotPersonalityColorIndex personalityColorIndex = null;
    private       long   robotNameTimestamp = 0;    
    /**
     * Latch for the low-battery event: cleared after one RobotLowBattery post and set again only
     * when the level returns to normal or above.
     */
    private       boolean okayToShowBatteryAlert = true;
    private       RobotPersonalityAnimationIndex  personalityAnimIndex = null;
    private       long   personalityAnimTimestamp = 0;
    /**
     * Sequence playback state: cssPrevFrameIndex of -1 means no frame has been sent yet, and
     * cssStartMS of 0 marks "no sequence" for cssValidateSequence.
     */
    private       CommandSetSequence cssSequence = null;
    private       int    cssPrevFrameIndex = -1;
    private       long   cssStartMS = 0;
    /**
     * Created once by cssInitTimer and kept afterwards, so later sequences reuse the same running
     * timer.
     */
    private       Timer  cssTimer = null;
    private       CSSTimerTask cssTimerTask = null;
    /**
     * Attribute mainly used to calculate sensor history
     */
    private RobotSensorHistoryInternal sensorHistory = new RobotSensorHistoryInternal();
    /**
     * Buffer for the latest sensor characteristic values, with length 1 for DOT and 2 for DASH; a
     * new array is allocated on every SENSOR_1 packet.
     */
    private byte[][] sensorDataArray;
    /**
     * Stays null until the serial number shell command returns a result in didExecuteShellCommand.
     */
    private String serialNumber = null;
    private String audioFilesVersion = null;
    
    /**
     * Handles sendFile; built in the constructor from the same connection that is stored in
     * robotConn.
     */
    private FileTransferManager fileTxfrMgr;
    
    /** The robotManager that handles this robot */
    private final RobotManager robotManager;
    private final RobotConnection robotConn;
    /**
     * Turns command sets into writes on the connection; it is given Clock.INSTANCE as its time
     * source.
     */
    private final CommandExecutor cmdExecutor;
    /**
     * The {@link EventBus} that all robot events will be posted to
     */
    private final EventBus eventBus;
    /**
     * An event bus which receives events from the lower level robot events.
     */
    private final EventBus internalEventBus;

    /**
     * rc must be non-null or Preconditions fails; robotMgr is not checked. Both event buses are
     * looked up by robotId, so every RobotImpl with the same id shares them.
     */
    public RobotImpl(int robotId, RobotManager robotMgr, RobotConnection rc) {
        Preconditions.checkNotNull(rc);
        this.robotId = robotId;
        this.robotManager = robotMgr;
        // Uses rc directly because robotConn is only assigned on the next line.
        this.fileTxfrMgr = new FileTransferManager(this, rc);
        this.robotConn = rc;
        this.eventBus = EventBusFactory.getRobotEventBus(robotId);
        this.internalEventBus = EventBusFactoryInternal.getRobotInternalEventBus(robotId);
        this.cmdExecutor = new CommandExecutor(rc, Clock.INSTANCE);
        // get future bluetooth messages and events
        this.robotConn.subscribe(this);
    }

    @Override
    public RobotSensorHistory getHistory() {
        return sensorHistory;
    }

    @Override
    public int getRobotId() { return robotId; }

    /**
     * Same value as getId: the address from the advertisement data.
     */
    public String getAddress() {
        return getRobotAdvertisementData().getAddress();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAudioFilesVersion() {
        return audioFilesVersion;
    }


    /**
     * A null or empty serial yields the empty string. Otherwise the result is the MD5-based hash
     * from WWUtilityCore over the serial and a fixed salt, so it stays stable for a given serial.
     */
    public String getSerialNumberHash() {
        if (TextUtils.isEmpty(serialNumber)) {
            return "";
        } else {
            String salt = "WW_BUTTON_TYPE";
            return WWUtilityCore.getStringHashMD5(serialNumber, salt);
        }
    }

    @Override
    public RobotConnectionState getState() {
        // Internal connection states are reported to callers as Other; public states pass through
        // unchanged.
        RobotConnectionState state = robotConn.getState();
        // User should not know about internal connection states 
        if ( RobotConnectionStateInternal.class.isInstance( state ) ) {
            state = RobotConnectionState.Other;
        }
        return state;
    }

    public RobotConnection getConnection() {
        return robotConn;
    }

    public RobotManager getManager() {
        return this.robotManager;
    }
  
    public BluetoothGattCharacteristic getCharacteristic(W2Characteristic w2Char) {
        return robotConn.getCharacteristic(w2Char);
    }

    public W2Characteristic getCharacteristicName(BluetoothGattCharacteristic ch) {
        return getCharacteristicName(ch.getUuid());
    }

    public W2Characteristic getCharacteristicName(UUID uuid) {
        return robotConn.getCharacteristicName(uuid);
    }

    public RobotAdvertisementData getRobotAdvertisementData() {
        // The cast requires the manager passed to the constructor to be a RobotManagerImpl; any
        // other type throws ClassCastException here and in every method that uses advertisement
        // data.
        return ((RobotManagerImpl)robotManager).getRobotAdvertisementData(getIntId());
    }

    public final RobotSensorHistory getSensorHistory() {
        return sensorHistory;
    }

    public void sendShellCommand(final String cmd) {
        // Queues the raw command text with RobotControl under the integer id; this method returns
        // nothing and does not wait for a result.
        RobotControl.enqueueShellCommand(getIntId(), cmd);
    }

    public void sendShellCommand(final String cmd, double timeout) {
        RobotControl.enqueueShellCommand(getIntId(), cmd, timeout);
    }

    public void sendPackets(String characteristicUUIDString, byte[][] packets) {
        // UUID.fromString throws IllegalArgumentException for a malformed string. The packets are
        // written without waiting for a response.
        W2Characteristic characteristic = getCharacteristicName(UUID.fromString(characteristicUUIDString));
        robotConn.sendPackets(characteristic, packets, CommandMessage.WriteType.NO_RESPONSE);
    }

    /**
     * Walks the history from index 0 and stops at the first state older than the cutoff, so it
     * counts only a newest-first run. Example: a span of 1.5 s gives a cutoff 1500 ms ago; states
     * 200, 900 and 1600 ms old give 2.
     */
    public int getSensorHistoryCount(double timeSpanSeconds) {
        int count = 0;
        
        long timeLimit = new Date().getTime() - (long)( timeSpanSeconds * 1000.0 );
        // select most recent states
        for( int i=0; i<sensorHistory.getCount(); i++ ) {
            RobotSensorSet state = sensorHistory.pastStateAtIndex(i);
            if( state.getTimestamp().getTime() < timeLimit) {
                break;
            }
            ++count;
        }
        
        return count;
    }
    
    @Override
    public void sendCommandSet(RobotCommandSet cmdSet) {
        // Public entry point; it defaults to writes without response, while the power and settings
        // helpers pass DEFAULT.
        sendCommandSet(cmdSet, CommandMessage.WriteType.NO_RESPONSE);
    }

    public void sendCommandSet(RobotCommandSet cmdSet, CommandMessage.WriteType wt) {
        // A null set is logged and ignored instead of reaching the executor.
        if (cmdSet == null) {
            LoggingHelper.w(TAG, "in sendCommandSet cmdSet is null");
            return;
        }
        this.cmdExecutor.execute(this.getRobotId(), cmdSet, wt);
    }

    public FileTransfer sendFile(byte[] bytes, String filename, TransferDestination destination) throws IOException {
       return  fileTxfrMgr.transferFile(bytes, filename, destination);
    }

    public FileTransfer sendFile(File f, String filename, TransferDestination destination) throws IOException {
        // A missing file is only logged; the transfer manager is still called and decides the
        // outcome.
        if( !f.exists() ) {
            LoggingHelper.e(TAG, "Cannot transfer non-existent file.");
        }
        return fileTxfrMgr.transferFile(f, filename, destination);
    }

    @Override
    public void connect(Context context) {
        // The log line is written only when disconnected, but connect is forwarded in both cases.
        if ( !robotConn.isConnected() ) {
            LoggingHelper.i(TAG, "explicit connect called");
        }

        robotConn.connect( context );
    }

    @Override
    public void disconnect() {
        // Does nothing when already disconnected.
        if ( robotConn.isConnected() ) {
            LoggingHelper.i(TAG, "explicit disconnect called");
            robotConn.disconnect();
        }
    }

    public void resetConnection() {
        robotConn.resetConnection();
    }

    /**
     * Action to reboot to app, reset peripherals, etc
     * @param state
     */
    private void performPowerAction(SetPower.State state) {

        // In DFU mode the power command is not sent, but the disconnect below still runs, so every
        // power action ends the connection.
        if (!isDFU()) {
            RobotCommandSet cmdSet = RobotCommandSet.emptySet();
            SetPower powerCmd = new SetPower(state);
            cmdSet.addCommand(RobotCommandIdInternal.POWER, powerCmd);
            sendCommandSet(cmdSet, CommandMessage.WriteType.DEFAULT);
        }

        disconnect();

    }

    /**
     * Sets robot personality color.
     */
    public void setPesonalityColor(RobotPersonalityColorIndex colorIndex) {

        // The settings command and a RESET_PERIPHERALS power command travel in one set with
        // DEFAULT write type. The cache is updated right away without waiting for confirmation, so
        // reads return this value until a newer scan.
        RobotCommandSet cmdSetPersonalityColor = RobotCommandSet.emptySet();
        SetRobotPersonalityColor colorCmd = new SetRobotPersonalityColor(colorIndex);
        cmdSetPersonalityColor
                .addCommand(RobotCommandIdInternal.USER_SETTINGS, colorCmd)
                .addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.RESET_PERIPHERALS));
        sendCommandSet(cmdSetPersonalityColor, CommandMessage.WriteType.DEFAULT);
        _setPersonalityColorIndex(colorIndex);
    }

    /**
     * Stamps the cache with the current time, which makes it newer than the last scan so
     * getPersonalityColorIndex skips RobotControl.
     */
    private RobotImpl _setPersonalityColorIndex(RobotPersonalityColorIndex cIdx) {
        this.personalityColorIndex = cIdx;
        this.personalityColorTimestamp = System.currentTimeMillis();        
        return this;
    }

    /**
     * Sets robot personality animation.
     */
    public void setPersonalityAnimation(RobotPersonalityAnimationIndex animIndex) {
        // Same pattern as the colour setter: animation under USER_SETTINGS plus a peripheral
        // reset, then the local cache is updated.
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        SetAnimationIndex animCmd = new SetAnimationIndex(animIndex);
        cmdSet
                .addCommand(RobotCommandIdInternal.USER_SETTINGS, animCmd)
                .addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.RESET_PERIPHERALS));
        sendCommandSet(cmdSet, CommandMessage.WriteType.DEFAULT);
        _setPersonalityAnimIdx(animIndex);
    }

    private RobotImpl _setPersonalityAnimIdx(RobotPersonalityAnimationIndex aIdx) {
        this.personalityAnimIndex = aIdx;
        this.personalityAnimTimestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Set the robot name.
     */
    public void setName(String newName) {
        // Same pattern for the name; the cached name is the string as given, not the form returned
        // by getNormalizedRobotNameForHardware.
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        SetRobotName nameCmd = new SetRobotName(newName);
        cmdSet
                .addCommand(RobotCommandIdInternal.USER_SETTINGS, nameCmd)
                .addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.RESET_PERIPHERALS));
        sendCommandSet(cmdSet, CommandMessage.WriteType.DEFAULT);
        this._setName(newName);
    }

    private RobotImpl _setName(String newName) {
        this.robotName = newName;
        this.robotNameTimestamp = System.currentTimeMillis();
        return this;
    }

    public String getId() {
        return getRobotAdvertisementData().getAddress();
    }

    public int getIntId() {
        return robotId;
    }

    @Override
    public void subscribeEvent(GestureEvent event) {
        if ( !gestureEvents.contains(event) ) {
            gestureEvents.add(event);
        }
    }

    @Override
    public void unsubscribeEvent(GestureEvent event) {
        gestureEvents.remove(event);
    }

    @Override
    public void unsubscribeAllEvents() {
        gestureEvents.clear();
    }

    /**
     * Get the robot name.  Returns the latest known robot name; it is queried again from the
     * robot if it was never set or was set before the robot was last scanned.
     */
    @Override
    public String getName() {
        // get name from hw if it hasnt been set or if it was last set before the robot was scanned
        if ((robotName == null) || this.robotNameTimestamp < getRobotAdvertisementData().getScanTimeMillis() ) {
            // Runs when nothing is cached or the cache predates the last scan. UTF-8 is always
            // supported on the Java platform, so the empty catch does not leave the name unchanged
            // in practice.
            byte[] nameBytes  = RobotControl.getRobotName(getIntId());
            try {
                String newName =  new String(nameBytes, "UTF-8");
                this._setName(newName);
            } catch (UnsupportedEncodingException e) {}
        }
        return robotName;
    }

    public RobotPersonalityColorIndex getPersonalityColorIndex() {

        // Refreshes from RobotControl on the same staleness rule as getName. A raw index at or
        // past the enum size is replaced by 0; for example, with 5 values a raw 7 becomes
        // values()[0].
        if ((personalityColorIndex == null) || this.personalityColorTimestamp < getRobotAdvertisementData().getScanTimeMillis()) {
            int colorIndexValue = RobotControl.getRobotPersonalityColorId(getIntId());
            if (colorIndexValue >= RobotPersonalityColorIndex.values().length) {
                colorIndexValue = 0; // Default to the 0th index
            }
            RobotPersonalityColorIndex clrIdx = RobotPersonalityColorIndex.values()[colorIndexValue];
            this._setPersonalityColorIndex(clrIdx);
        }
        return personalityColorIndex;
    }

    public RobotPersonalityAnimationIndex getPersonalityAnimationIndex() {

        // Same refresh and clamping rule as the colour index, applied to the animation enum.
        if ((personalityAnimIndex == null) || this.personalityAnimTimestamp < getRobotAdvertisementData().getScanTimeMillis()) {
            int animIndexValue = RobotControl.getRobotPersonalityAnimId(getIntId());

            if (animIndexValue >= RobotPersonalityAnimationIndex.values().length) {
                animIndexValue = 0; // Default to the 0th index
            }
            RobotPersonalityAnimationIndex animIdx = RobotPersonalityAnimationIndex.values()[animIndexValue];
            this._setPersonalityAnimIdx(animIdx);
        }
        return personalityAnimIndex;
    }

    /**
     * Matches by identity first, rejects null and other Robot types, and otherwise compares the
     * two advertisement records with isSame.
     */
    public boolean sameRobot(Robot otherRobot) {


        boolean sameRobot;

        if (this == otherRobot) {
            sameRobot = true;
        } else if (otherRobot == null || !(otherRobot instanceof RobotImpl)) {
            sameRobot = false;
        } else {
            RobotImpl otherImpl = (RobotImpl)otherRobot;
            sameRobot = this.getRobotAdvertisementData().isSame(otherImpl.getRobotAdvertisementData());
        }
        return sameRobot;
    }

    @Override
    public String toString() {
        // Calls getName, so printing the robot may query RobotControl when the name cache is
        // stale.
        return String.format("%s, state:%s", getName(), getState().toString());
    }

    @Override
    public RobotType getRobotType() {
        // Only plain DASH and DOT map to public types; both DFU variants and any other internal
        // type become UNKNOWN.
        RobotTypeInternal internalType = RobotControl.getRobotTypeInternal(getRobotId());
        RobotType type;
        switch (internalType) {
            case DASH:
                type = RobotType.DASH;
                break;
            case DOT:
                type = RobotType.DOT;
                break;
            case DASH_DFU:
            case DOT_DFU:
            default:
                type = RobotType.UNKNOWN;
                break;
        }
        return type;
    }

    public RobotTypeInternal getRobotTypeInternal() {
        return RobotControl.getRobotTypeInternal(getRobotId());
    }

    @Override
    public boolean isConnected() {
        return robotConn.isConnected();
    }

    @Override
    public boolean isUnconfigured() {
        // Calls getPersonalityColorIndex, so this check may refresh the cached colour from
        // RobotControl.
        return getPersonalityColorIndex() == RobotPersonalityColorIndex.NONE;
    }

    /**
     * Returns true if this robot connected was in the device firmware upgrade mode (DFU). Currently this method looks for the
     * internal types dash_dfu and dot_dfu of the robot.
     */
    public boolean isDFU() {

        // Returns true when the internal type is DASH_DFU or DOT_DFU; the type can be fetched from
        // RobotControl up to twice.
        boolean ret = false;

        if (ret || getRobotTypeInternal() == RobotTypeInternal.DASH_DFU) {
            ret = true;
        }
        if (ret || getRobotTypeInternal() == RobotTypeInternal.DOT_DFU) {
            ret = true;
        }
        return ret;
    }


    /**
     * Writes the setPower command for the hardware to reboot to bl (bootloader) mode.
     */
    public void rebootToFirmwareMode(boolean autoReconnect) {
        // The power action has already disconnected, so the worker started by reconnectImmediately
        // runs against a disconnected robot.
        performPowerAction(SetPower.State.REBOOT_BL);
        if ( autoReconnect ) {
            reconnectImmediately();
        }
    }

    public void rebootToAppMode(boolean autoReconnect) {
        performPowerAction(SetPower.State.REBOOT_APP);
        if ( autoReconnect ) {
            reconnectImmediately();
        }
    }

    /** helper method to reconnect to robot without waiting for the default reconnect delay */
    public void reconnectImmediately() {
        // Each call starts a new worker thread; nothing here stops an earlier worker that is still
        // running.
        RobotAutoConnectWorker worker = new RobotAutoConnectWorker(getRobotId(), this.robotManager);
        worker.start();
    }

    @Override
    public void reboot() {
        // Same power action as rebootToAppMode(false): no reconnect is started.
        performPowerAction(SetPower.State.REBOOT_APP);
    }

    public void resetRobotPeripherals() {
        performPowerAction(SetPower.State.RESET_PERIPHERALS);
    }

    @Override
    public String getFirmwareVersion() {
        return RobotControl.getRobotFirmwareVersion(getIntId());
    }

    public int getFirmwareVersionMajor() {
        return RobotControl.getRobotFirmwareVersionMajor(getIntId());
    }

    public int getFirmwareVersionMinor() {
        return RobotControl.getRobotFirmwareVersionMinor(getIntId());
    }

    public int getFirmwareVersionSubMinor() {
        return RobotControl.getRobotFirmwareVersionSubMinor(getIntId());
    }

    @Override
    public int getRobotFirmwareResourceVersion() {
        return RobotControl.getRobotFirmwareResourceVersion(getIntId());
    }

    @Override
    public String getRobotLocale() {
        return RobotControl.getRobotLocale(getIntId());
    }

    @Override
    public int getRobotLocaleID() {
        return RobotControl.getRobotLocaleID(getIntId());
    }

    @Override
    public boolean isSameRobot(Robot that) {
        // Compares only integer ids, unlike sameRobot, which compares advertisement data.
        return that != null && (that.getRobotId() == getIntId());
    }

    /**
     * DASH toggles both sensor characteristics and DOT only the first; any other type, including
     * DFU types reported as UNKNOWN, changes nothing.
     */
    public void setEnableSensorPackets(final boolean isEnabled){

        //Enable/DisableNotifications
        if(getRobotType() == RobotType.DASH){
            getConnection().setEnableNotifications(W2Characteristic.SENSOR_1_PACKET, isEnabled);
            getConnection().setEnableNotifications(W2Characteristic.SENSOR_2_PACKET, isEnabled);

        }else if(getRobotType() == RobotType.DOT){
            getConnection().setEnableNotifications(W2Characteristic.SENSOR_1_PACKET, isEnabled);
        }
    }
    
    
    public String getNormalizedRobotNameForHardware(String inputName) {
        String normalizedName = null;
        // A null input returns null. Otherwise RobotControl normalizes the UTF-8 bytes and the
        // result is decoded back as UTF-8.
        if (inputName != null) {
            try {
                byte[] nameBytes = inputName.getBytes("UTF-8");
                byte[] normalizedNameBytes = RobotControl.getNormalizedRobotNameForString(getIntId(), nameBytes);
                normalizedName = new String(normalizedNameBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) { }
        }
        return normalizedName;
    }

    @Override
    public void resetState() {
        // Resets the peripherals and, like every power action, disconnects afterwards.
        performPowerAction(SetPower.State.RESET_PERIPHERALS);
    }
    
    /**
     * By EventBus naming convention this handler runs on a background thread. It collects sensor
     * packets until a full set is present and forwards shell packets to RobotControl.
     */
    public void onEventBackgroundThread(RobotCharacteristicChanged event) {
        android.bluetooth.BluetoothGattCharacteristic characteristic;
        boolean shouldDeserializeJson = false;

        W2Characteristic W2Char = event.getW2Char();

        // SENSOR_1 always starts a new buffer. DOT data is complete in one packet and is parsed at
        // once; DASH waits for SENSOR_2.
        if (W2Characteristic.SENSOR_1_PACKET == W2Char) {
            RobotTypeInternal typ = getRobotTypeInternal();
            // deserialize based on robot type
            if( typ == RobotTypeInternal.DOT || typ == RobotTypeInternal.DOT_DFU ) {
              // DOT Robot sensor data
                this.sensorDataArray = new byte[1][];
                shouldDeserializeJson = true;
            }
            else {
                // DASH Robot sensor data (two characteristics)
                this.sensorDataArray = new byte[2][];
                shouldDeserializeJson = false;
            }
            this.sensorDataArray[0] = event.getNewCharacteristicValue();
        }
        else if (W2Characteristic.SENSOR_2_PACKET == W2Char && sensorDataArray != null && sensorDataArray.length > 1) {
            this.sensorDataArray[1] = event.getNewCharacteristicValue();
            shouldDeserializeJson = true;
        }
        else if (W2Characteristic.SHELL_PACKET == W2Char) {

            // Shell replies are passed to RobotControl as raw bytes together with the
            // characteristic UUID string.
            characteristic = event.getBluetoothGattCharacteristic();

            RobotControl.receivedData(getIntId(), characteristic.getUuid().toString(), event.getNewCharacteristicValue());
        }

        if (shouldDeserializeJson) {


            // The thread starts inside its constructor, so its handler can be used as soon as it
            // is created.
            if (eventProcessingThread == null) {
                eventProcessingThread = new SensorEventsProcessingThread();
            }

            //populate the message for the sensor events processing thread handler
            Message msg = new Message();
            // The outer array is copied so that a later SENSOR_2 write into slot 1 cannot change
            // the set the handler is reading; the inner byte arrays are shared.
            msg.obj = sensorDataArray.clone();

            //Send message and allow handler to handle message on its own thread
            eventProcessingThread.getHandler().sendMessage(msg);
        }
    }

    public void onRobotConnected() {
        // Picks a connection-interval packet for this phone's model and SDK level.
        // writeRawBytesImmediately throws if the packet is longer than 20 bytes.
        byte[] connectionIntervalChangePacket = AndroidDeviceSupport.GetConnectionInterval(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));

        writeRawBytesImmediately(connectionIntervalChangePacket);
        // In DFU mode only the interval packet is sent. Otherwise the serial number is requested,
        // and crash dumps are requested only when the robot reports having some and the setting
        // allows it.
        if( !isDFU() ) {
            // The robots do not have shell serialNumber available in BLE DFU mode.
            sendShellCommand(ShellCommand.GetSerialNumber.toString());

            // If Supported versions of firmware see if we have any existing crash dumps
            if (RobotControl.getRobotHasCrashDumps(this.robotId)) {
                if(WWSettings.isCrashDumpEnabled()) {//persists across session
                    sendShellCommand(ShellCommand.GetCrashDumps.toString());
                }
            }
        }
    }

    /**
     * A generic ShellCommandExecuted is posted for every command first. Results are matched by
     * exact alias text, and the crash-dump event is posted from the main thread.
     */
    public void didExecuteShellCommand(String cmd, String result) {
        LoggingHelper.i(TAG, "Executed shell command: " + cmd + " with result: " + result);
        this.internalEventBus.post(new ShellCommandExecuted(this, cmd, result));
        if (ShellCommand.GetSerialNumber.equalsName(cmd)) {
            this.serialNumber = result;
            this.internalEventBus.post(new RobotReceivedSerial(this));
        }
        else if (ShellCommand.GetAudioVersion.equalsName(cmd)) {
            this.audioFilesVersion = result;
        }
        else if (ShellCommand.GetCrashDumps.equalsName(cmd)) {
            runOnMainThread(getRunnableForCrashEventPost(result));
        }
    }

    public void didFailShellCommand(String cmd, String errorDescription) {
        // Only logs and posts ShellCommandFailed; no cached field is cleared on failure.
        LoggingHelper.d(TAG, "Failed shell command: " + cmd + " with result: " + errorDescription);
        this.internalEventBus.post(new ShellCommandFailed(this, cmd, errorDescription));
    }

    /**
     * Captures the report text so the event can be posted later on another thread.
     */
    private Runnable getRunnableForCrashEventPost(final String report){
        return new Runnable() {

            @Override
            public void run() {
                RobotImpl.this.internalEventBus.post(new RobotReceivedCrashDumps(RobotImpl.this, report));
            }
        };
    }

    private void runOnMainThread(Runnable r){
        // A new main-looper Handler is made on each call; post queues the runnable behind pending
        // main-thread work.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(r);
    }

    /**
     * Hysteresis: a level at or above NORMAL re-arms the alert, while a level at or below WARNING
     * that is not charging posts once and disarms it. Levels between the two leave the latch as it
     * is. With no connection or context the latch stays armed, so the next packet tries again.
     */
    private void alertIfLowBattery(RobotSensorSet state) {

        com.w2.impl.engine.component.sensors.Battery battery = (com.w2.impl.engine.component.sensors.Battery) state.getSensor(RobotSensorIdInternal.BATTERY);
        if (battery != null) {
            if (battery.getBatteryLevel().getValue() >= Battery.BatteryLevel.BATTERY_LEVEL_NORMAL.getValue() ) {
                okayToShowBatteryAlert = true;
            } else if (okayToShowBatteryAlert &&
                    (battery.getBatteryLevel().getValue() <= Battery.BatteryLevel.BATTERY_LEVEL_WARNING.getValue()) && (battery.getCharging() == false)) {

                if ( getConnection() == null ) {
                    LoggingHelper.i(TAG, "Connection is null: skipping alert for low battery.");
                } else if ( getConnection().getContext() == null ) {
                    LoggingHelper.i(TAG, "Connection.context is null: skipping alert for low battery.");
                } else {
                    this.internalEventBus.post(new RobotLowBattery(this));
                    okayToShowBatteryAlert = false;
                }
            }
        }
    }


    /**
     * Sends at most 20 bytes as one packet on COMMAND_CONTROL without response, bypassing the
     * command executor. A null array throws NullPointerException at the length check.
     */
    public void writeRawBytesImmediately(byte[] bytes) throws IllegalArgumentException {

        if (bytes.length > 20) {
            throw new IllegalArgumentException("byte array too large.");
        }

        getConnection().writeCommandPacket(W2Characteristic.COMMAND_CONTROL,
                new ByteArrayPacketWriter( bytes), CommandMessage.WriteType.NO_RESPONSE);
    }


    /**
     * A running sequence is cancelled first, which posts a Stopped event for it. The new sequence
     * and its start time are set together under the lock, and the timer is started only if none
     * exists yet.
     */
    @Override
    public void startCommandSetSequence(CommandSetSequence sequence) {
        CommandSetSequence currentSequence = getCommandSetSequence();
        LoggingHelper.d(TAG, "starting commandSetSequence. currentSequence:" + ((currentSequence == null) ? "no" : "yes"));
        if (currentSequence != null) {
            LoggingHelper.i(TAG, "starting a commandSetSequence while one is already playing.");
            cancelCommandSetSequence();
        }
        synchronized (this) {
            cssSequence = sequence;
            cssStartMS = cssWallMillis();
        }
        cssPrevFrameIndex = -1;
        cssInitTimer();
    }

    @Override
    public void cancelCommandSetSequence() {
        LoggingHelper.d(TAG, "cancelling commandSetSequence. currentSequence:" + ((getCommandSetSequence() == null) ? "no" : "yes"));
        CommandSetSequence stoppedSequence = cssSequence;
        cssInvalidateSequence();
        this.eventBus.post(new RobotCommandSetSequenceStopped(this, stoppedSequence));
    }

    @Override
    public CommandSetSequence getCommandSetSequence() {
        cssValidateSequence();
        return cssSequence;
    }

    /// Checks to see if a given sequence is valid.
    ///
    /// This may be better done by including an ID in the CommandSetSequence, and or the timer
    private synchronized void cssValidateSequence() {
        // A sequence is valid only when it is non-null and has a positive start time; anything
        // else resets all three sequence fields.
        Boolean valid = true;
        valid = valid && cssSequence != null;
        valid = valid && cssStartMS > 0;
        if (! valid) {
            cssInvalidateSequence();
        }
    }

    /// Invalidates the commandSetSequence
    private void cssInvalidateSequence() {
        // Not synchronized itself; cssValidateSequence calls it while holding the lock.
        cssStartMS = 0;
        cssSequence = null;
        cssPrevFrameIndex = -1;
    }

    /// The time in milliseconds since the start of this command set sequence
    ///
    /// For easier mocking and testing
    protected long cssCurrentSequenceMillis() {
        // Elapsed playback time: wall time minus cssStartMS, so it is only meaningful while a
        // sequence is running.
        return cssWallMillis() - cssStartMS;
    }

    /// The time in milliseconds since Epoch
    ///
    /// For easier mocking and testing
    protected long cssWallMillis() {
        return System.currentTimeMillis();
    }

    /// Starts the timer if its current suspended
    private void cssInitTimer() {
        // The first run is immediate and then repeats every 50 ms. The timer is created once and
        // is not stopped when a sequence finishes.
        if (cssTimer == null) {
            cssTimer = new Timer();
            cssTimerTask = new CSSTimerTask(this);
            cssTimer.scheduleAtFixedRate(cssTimerTask, 0, cssTimerPeriodMS);
        }
    }
    private static final int cssTimerPeriodMS = 50;

    /// This is the callback that will be invoked by the CSS timer task.
    ///
    /// This will send commandSets, and can turn the timer off
    protected void cssTick() {
        // Merges every frame due by now into one set, starting after the last sent frame and
        // stopping at the first frame whose start is still ahead. Example: starts 0, 0.03 and 0.2
        // s with a tick at 0.06 s merge frames 0 and 1, so cssPrevFrameIndex becomes 1. The frame
        // at 0.2 is sent on a later tick, and then the Finished event is posted.
        CommandSetSequence css = getCommandSetSequence();
        if (css != null) {
            RobotCommandSet cs = RobotCommandSet.emptySet();
            double sequenceSecond = cssCurrentSequenceMillis() / 1000.0;
            int mergeCount = 0;
            for (int n = cssPrevFrameIndex + 1; n < css.size(); n++) {
                CommandSetSequenceFrameFixed cssff = css.getFixedFrame(n);
                // Frames must be in ascending start order, because the first future frame ends the
                // scan and later frames are not examined.
                if (!(cssff.getStartSecond() <= sequenceSecond)) {
                    break;
                }
                cs.merge(cssff.getFrame().getCommandSet());
                cssPrevFrameIndex = n;
                mergeCount++;
            }
            // Ticks with no newly due frame send nothing.
            if (mergeCount > 0) {
                this.sendCommandSet(cs);
            }
            // An empty sequence (size 0) meets this at once with index -1 and finishes without
            // sending any command.
            if (cssPrevFrameIndex >= css.size() - 1) { // if we just sent the last one
                CommandSetSequence finishedSequence = cssSequence;
                cssInvalidateSequence();
                this.eventBus.post(new RobotCommandSetSequenceFinished(this, finishedSequence));
            }
        }
    }

    /**
     * Runs sensor parsing on its own looper. Messages are handled one at a time in arrival order,
     * so history entries and events keep packet order.
     */
    private class SensorEventsProcessingThread extends HandlerThread {

        private final String TAG = SensorEventsProcessingThread.class.getSimpleName();
        private Handler handler;

        public SensorEventsProcessingThread() {
            super(SensorEventsProcessingThread.class.getSimpleName());
            start();
            //Create handler which handles the message to acquire the robot state from the byte array and process the json
            handler = new Handler(getLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    String json;
                    byte[][] sensorArray = (byte[][])msg.obj;
                    // RobotControl turns the raw characteristic values into a JSON string, which
                    // is then parsed into a sensor set.
                    json = RobotControl.deserialize(getRobotId(), sensorArray);

                    try
                    {
                        JSONObject jobj = new JSONObject(json);

                        // create a sensor set from the json string
                        RobotSensorSet sensorSet = RobotSensorSetImpl.fromJson(jobj);


                        // A null sensor set is only logged: no history entry, battery check or
                        // event is produced for that packet.
                        if ( sensorSet != null ) {
                            // add the received sensor set to the history
                            sensorHistory.addState(sensorSet);
                            // If okay to show battery alert
                            alertIfLowBattery( sensorSet );
                            // Iterates over a copy so that gestures subscribed or unsubscribed
                            // meanwhile do not affect this pass. Each gesture decides from the
                            // updated history whether it is posted.
                            CopyOnWriteArrayList<GestureEvent> evts = new CopyOnWriteArrayList<GestureEvent>(gestureEvents);

                            // Only alert necessary gesture events.
                            for (GestureEvent evt : evts) {
                                boolean shouldAlert = evt.getShouldAlertHandler().shouldAlert(evt, sensorHistory);
                                if ( shouldAlert ) {
                                    eventBus.post( evt );
                                }
                            }
                            // post new robot sensor set update event (only called if there is enough data to create this object
                            // for some of the sensors in success case
                            eventBus.post(new RobotSensorSetUpdated(RobotImpl.this, sensorSet));
                        } else {
                            LoggingHelper.w(TAG, "Unable to parse Robot state from the bluetooth characteristic values");
                        }
                    }
                    catch (JSONException je)
                    {
                        // Malformed JSON drops only this packet; the thread keeps handling later
                        // messages.
                        LoggingHelper.w(je, TAG, "Unable to deserialize robot sensor packet");
                    }
                }
            };
        }

        public Handler getHandler()
        {
            return handler;
        }
    }

    /**
     * Enum for shell commands.
     */
    private enum ShellCommand {

        /**
         * Each alias is the exact text sent to the robot and also the key that equalsName matches
         * against the command echoed back with the result.
         */
        GetSerialNumber("SN GET"),
        GetAudioVersion("DUMP SND VER.EP1"),
        GetCrashDumps("PURGE_CRASHES");

        private final String alias;

        private ShellCommand(String alias) {
            this.alias = alias;
        }


        public boolean equalsName(String otherName){

            // Exact, case-sensitive comparison; null never matches.
            return (otherName == null)? false:this.alias.equals(otherName);
        }

        @Override
        public String toString() {
            // Returns the alias because callers pass toString() straight to sendShellCommand.
            return alias;
        }
    }
}
