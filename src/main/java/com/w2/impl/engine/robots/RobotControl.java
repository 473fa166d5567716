/*
 * Static bridge to a native library that serializes commands into packets, parses incoming packets
 * into JSON, reports firmware and robot metadata, and supplies per-robot characteristic UUID
 * strings. transmitPackets and the shell-completion methods take a string robot id, which is
 * parsed and resolved through the robot manager singleton to reach a RobotImpl. Java-side helpers
 * map the native robot-type code to RobotTypeInternal, decide which commands each type accepts,
 * and build lookup maps between characteristic enum values and UUIDs. tickAPI has to be called
 * periodically for queued native work to be processed.
 */
package com.w2.impl.engine.robots;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.utils.Timings;
import com.w2.logging.LoggingHelper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RobotControl {

    private static final String TAG = "RobotControl";
    /**
     * Timeout passed to the native queue by the two-argument enqueueShellCommand.
     */
    public static final double shellCommandTimeout = 3.0;

    // Load the native HAL library
    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded,
        // loadLibrary throws and the class fails to initialize, so none of the methods here can be
        // used.
        System.loadLibrary("apicore-jni");
    }

    /**
     * Codes returned by getRobotTypeFromHal and mapped in getRobotTypeInternal; any other code
     * maps to UNKNOWN.
     */
    private static final int DASH_ROBOT_TYPE = 1001;
    private static final int DOT_ROBOT_TYPE = 1002;

    private static final int DASH_DFU_ROBOT_TYPE = 2001;
    private static final int DOT_DFU_ROBOT_TYPE = 2002;

    private static final Timings TIMINGS_SERIALIZE = new Timings("Timings:Serialize", true);
    private static final Timings TIMINGS_DESERIALIZE = new Timings("Timings:Deserialize", false);

    // takes in raw packet data, returns JSON
    static native synchronized String deserialize(int id, byte[][] packets);

    // takes JSON bytes, returns the packets to send
    static synchronized native byte[][] serialize(int id, byte[] json);

    /**
     * The three parts of the firmware version, which getRobotFirmwareVersion joins into one
     * string.
     */
    static native int getRobotFirmwareVersionMajor(int id);

    static native int getRobotFirmwareVersionMinor(int id);

    static native int getRobotFirmwareVersionSubMinor(int id);

    static native int getRobotFirmwareResourceVersion(int id);

    static native int getRobotLocaleID(int id);

    static native String getRobotLocale(int id);

    static native int getRobotPersonalityAnimId(int id);

    static native int getRobotPersonalityColorId(int id);

    static native boolean getRobotHasCrashDumps(int id);

    /**
     * Raw numeric type code; getRobotTypeInternal converts it to the enum.
     */
    static native int getRobotTypeFromHal(int id);

    // runs the packet through the validator to see
    // if there was anything off about it, such as
    // dropped, out of order or duplicate packets
    public static native String analyzePacketQuality(int id,
                                                     byte[] packet);

    public static native byte[] soundNormalize(byte[] samples, int bitDepth, double targetLevel,
                                               double minAmplification);

    public static native byte[] soundEncode(byte[] samples, int bitDepth);

    public static native byte[] soundProcess(byte[] samples, int bitDepth, int doNormalize);

    // This function should be called periodically to "process everything I've done".
    // APIs need to call this function,
    // otherwise, it never gets processed.
    static native void tickAPI();

    public static native void receivedData(int robotId, String characteristic, byte[] packets);

    public static native String getDFUControlCharacteristicId(int robotId);

    public static native String[] getServiceIds();

    static native String getCommandCharacteristicId(int robotId);

    static native String getSensorCharacteristicId(int robotId);

    static native String getSensor2CharacteristicId(int robotId);

    static native String getFileTransferControlCharacteristicId(int robotId);

    static native String getFileTransferPacketCharacteristicId(int robotId);

    static native String getShellControlCharacteristicId(int robotId);

    static native String getShellPacketCharacteristicId(int robotId);

    // The amount of time (in seconds) we can safely assume that it takes
    // in between invoking the tick method of the API in order to guarantee packet delivery.
    // This allows implementations of drive controllers to determine when the most packets
    // they can safely speak without risking getting out of control.
    static native double getRecommendedTickSeconds();

    /**
     * Packets are dropped when the string id resolves to no robot.
     */
    public static void transmitPackets(String robotId, String endPointId, String channelId,
                                       byte[][] packets) {
        // look up the robot by its string id
        RobotImpl robot = getRobotById(robotId);
        if (robot != null) {
            robot.sendPackets(channelId, packets);
        }
    }

    public static void didCompleteShellCommand(String robotId, String cmd, String result) {
        RobotImpl robot = getRobotById(robotId);
        if (robot != null) {
            robot.didExecuteShellCommand(cmd, result);
        }
    }

    /**
     * Forwards the command and error description to the resolved robot, and does nothing if none
     * is found.
     */
    public static void didFailShellCommand(String robotId, String cmd, int error, String errorDescription) {
        RobotImpl robot = getRobotById(robotId);
        if (robot != null) {
            robot.didFailShellCommand(cmd, errorDescription);
        }
    }

    /**
     * Any exception is logged and yields null: a non-numeric id such as "abc" throws
     * NumberFormatException, and a manager or robot of another class throws ClassCastException.
     */
    private static RobotImpl getRobotById(String robotId) {
        RobotImpl robot = null;
        try {
            RobotManagerImpl manager =
                    (RobotManagerImpl) RobotManagerFactory.getInstance();
            robot = (RobotImpl) manager.getRobot(Integer.parseInt(robotId));
        } catch (Exception e) {
            LoggingHelper.e(TAG, "got an exception while trying to get " +
                    "find robot from RobotManagerImpl", e);
        }
        return robot;
    }

    public static native void setAdvertisementData(int id, byte[] scanRecord, byte[] mac,
                                                   boolean b);

    // Function for communicating normalized robot name
    static native byte[] getNormalizedRobotNameForString(int id, byte[] name);

    // Function for communicating robot names over the interface
    static native byte[] getRobotName(int id);

    public static native void enqueueShellCommand(int robotId, String cmd, double timeout);

    /**
     * Uses shellCommandTimeout as the timeout.
     */
    public static void enqueueShellCommand(int robotId, String cmd) {
        enqueueShellCommand(robotId, cmd, shellCommandTimeout);
    }

    /**
     * Public entry to the package-private native deserialize, returning its JSON string unchanged.
     */
    public static String timedDeserialize(int robotId, byte[][] packets) {
        return deserialize(robotId, packets);
    }

    /**
     * Analyzes the robot command to make sure it can be executed on this type of robot.
     *
     * @param id the robot command id for the command about to be sent
     * @param robotId the id of the robot the command is for
     * @return Tells us if the command can be sent or not.
     */
    public static boolean isCommandValid(RobotCommandId id, int robotId) {
        // Starts false, so any robot type without a case, such as UNKNOWN, rejects every command.
        boolean result = false;
        RobotTypeInternal robotTypeInternal = getRobotTypeInternal(robotId);
        switch (robotTypeInternal) {
            // Both firmware-update types accept only the power command.
            case DASH_DFU:
            case DOT_DFU:
                if (id == RobotCommandIdInternal.POWER) {
                    result = true;
                }
                break;
            // Dash accepts every command id.
            case DASH:
                result = true;
                break;
            case DOT:
                // Ids are compared by identity, so id must be one of these exact constants; any
                // other id leaves the result false.
                if (id == RobotCommandIdInternal.POWER
                        || id == RobotCommandId.EYE_RING
                        || id == RobotCommandId.LIGHT_RGB_EYE
                        || id == RobotCommandId.LIGHT_RGB_LEFT_EAR
                        || id == RobotCommandId.LIGHT_RGB_RIGHT_EAR
                        || id == RobotCommandId.LIGHT_MONO_BUTTON_MAIN
                        || id == RobotCommandId.SPEAKER) {
                    result = true;
                }
                break;
        }

        return result;
    }

    public static RobotTypeInternal getRobotTypeInternal(int robotId) {
        // Asks the native layer on every call, since nothing is cached here.
        int robotType = getRobotTypeFromHal(robotId);

        RobotTypeInternal robotTypeInternal;

        switch (robotType) {
            case DOT_ROBOT_TYPE:
                robotTypeInternal = RobotTypeInternal.DOT;
                break;
            case DASH_ROBOT_TYPE:
                robotTypeInternal = RobotTypeInternal.DASH;
                break;
            case DOT_DFU_ROBOT_TYPE:
                robotTypeInternal = RobotTypeInternal.DOT_DFU;
                break;
            case DASH_DFU_ROBOT_TYPE:
                robotTypeInternal = RobotTypeInternal.DASH_DFU;
                break;
            default:
                // For example, a code of 0 logs this warning and maps to UNKNOWN, so the method
                // never returns null.
                LoggingHelper.w(TAG, "Unknown robot type %s returned from HAL", robotType);
                robotTypeInternal = RobotTypeInternal.UNKNOWN;
                break;
        }
        return robotTypeInternal;
    }

    static String getRobotFirmwareVersion(int robotId) {
        int major = getRobotFirmwareVersionMajor(robotId);
        int minor = getRobotFirmwareVersionMinor(robotId);
        int subMinor = getRobotFirmwareVersionSubMinor(robotId);

        // For example, 2, 10 and 4 from the native layer give "2.10.4", with no padding.
        return major + "." + minor + "." + subMinor;
    }

    /**
     * Returns whatever the matching native getter returns, including null, and null for any enum
     * value that has no case.
     */
    public static String idForCharacteristic(final int robotId, final W2Characteristic c) {
        String id = null;

        // c must not be null, because switching on a null enum throws NullPointerException.
        switch (c) {
            case COMMAND_CONTROL:
                id = getCommandCharacteristicId(robotId);
                break;
            case SENSOR_1_PACKET:
                id = getSensorCharacteristicId(robotId);
                break;
            case SENSOR_2_PACKET:
                id = getSensor2CharacteristicId(robotId);
                break;
            case FILE_TRANSFER_CONTROL:
                id = getFileTransferControlCharacteristicId(robotId);
                break;
            case FILE_TRANSFER_PACKET:
                id = getFileTransferPacketCharacteristicId(robotId);
                break;
            case SHELL_CONTROL:
                id = getShellControlCharacteristicId(robotId);
                break;
            case SHELL_PACKET:
                id = getShellPacketCharacteristicId(robotId);
                break;
            case DFU_CONTROL:
                id = getDFUControlCharacteristicId(robotId);
                break;
            case DFU_PACKET:
                id = getDFUPacketCharacteristicId(robotId);
                break;
        }

        return id;
    }

    static native String getDFUPacketCharacteristicId(int robotId);

    /**
     * EnumMap keeps entries in the enum's declaration order. Characteristics whose id is null are
     * left out, so the map can hold fewer entries than W2Characteristic has values.
     */
    public static Map<W2Characteristic, String> characteristicToIdMap(final int robotId) {
        final Map<W2Characteristic, String> map =
                new EnumMap<>(W2Characteristic.class);

        for (W2Characteristic c : W2Characteristic.values()) {
            String id = idForCharacteristic(robotId, c);
            if (id != null) {
                map.put(c, id);
            }
        }

        return map;
    }

    /**
     * Inverse of characteristicToIdMap. UUID.fromString throws IllegalArgumentException if a
     * native id is not a UUID string, and if two characteristics share an id, the later one in
     * enum order wins.
     */
    public static Map<UUID, W2Characteristic> idToCharacteristicMap(final int robotId) {
        final Map<UUID, W2Characteristic> map = new HashMap<>();

        for (W2Characteristic c : W2Characteristic.values()) {
            final String id = idForCharacteristic(robotId, c);
            if (id != null) {
                map.put(UUID.fromString(id), c);
            }
        }

        return map;
    }
}
