/*
 * Maps Android device model strings, matched regardless of case, to AndroidDeviceInfo entries
 * built once in the static block. It answers three lookups from that table: the connection
 * interval array, a display name, and the maximum robot connections for a model and API level
 * string. A process-wide interval set by forcedIntervalSet takes precedence in
 * GetConnectionInterval until forcedIntervalClear runs, and it does not affect
 * GetMaxRobotConnection. Models not in the table get the 24 to 28 default interval and
 * AndroidDeviceInfo.MaxRobotConnections.
 */
package com.w2.api.engine.constants;

import android.os.Build;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

import java.util.TreeMap;

public class AndroidDeviceSupport {
    private static final String TAG = "AndroidDeviceSupport";
    
    /**
     * Each interval array holds a leading 0xc9 byte followed by the minimum and maximum in
     * milliseconds, the same layout that forcedIntervalSet builds and forcedIntervalGet reads
     * back.
     */
    private final static byte[] CONNECTION_INTERVAL_24ms_TO_28ms = new byte[] { (byte)0xc9, (byte)24, (byte)28 };
    private final static byte[] CONNECTION_INTERVAL_8ms_TO_8ms = new byte[] { (byte)0xc9, (byte)8, (byte)8 };
    private final static byte[] CONNECTION_INTERVAL_24ms_TO_24ms = new byte[] { (byte)0xc9, (byte)24, (byte)24 };
    private final static byte[] DEFAULT_CONNECTION_INTERVAL = CONNECTION_INTERVAL_24ms_TO_28ms;

    public static final String DEVICE_MODEL_NEXUS_4 = "Nexus 4";
    public static final String DEVICE_MODEL_NEXUS_7 = "Nexus 7";
    public static final String DEVICE_MODEL_FIRE_HDX_8_9 = "KFSAWI";
    public static final String DEVICE_MODEL_FIRE_7_2015 = "KFFOWI";
    public static final String DEVICE_MODEL_FIRE_HD_6 = "KFARWI";
    public static final String DEVICE_MODEL_FIRE_HD_7 = "KFASWI";

    /**
     * optional external override
     */
    private static byte[] forcedInterval = null;

    /**
     * note that TreeMap is not thread safe. If the map needs to be modified and access from multiple threads, it must be synchronized
     */
    private final static TreeMap<String, AndroidDeviceInfo> MappedValues;
    static {
    	// CASE_INSENSITIVE_ORDER makes a lookup of "nexus 4" or "NEXUS 4" match the "Nexus 4" key.
    	MappedValues = new TreeMap<String, AndroidDeviceInfo>( String.CASE_INSENSITIVE_ORDER );
    	{
    		AndroidDeviceInfo nexus4Mapping = new AndroidDeviceInfo(DEVICE_MODEL_NEXUS_4, CONNECTION_INTERVAL_8ms_TO_8ms, 1);
    		MappedValues.put(DEVICE_MODEL_NEXUS_4, nexus4Mapping);
    	}
    	{
    		AndroidDeviceInfo nexus7Mapping = new AndroidDeviceInfo(DEVICE_MODEL_NEXUS_7, DEFAULT_CONNECTION_INTERVAL, AndroidDeviceInfo.MaxRobotConnections);
    		// On the Nexus 7, API levels 19 through 22 get the 8 ms interval and a single robot.
    		// Other levels fall back to the default interval and ten robots.
    		nexus7Mapping.addAPILevelMapping(Build.VERSION_CODES.KITKAT, // 4.4
    										 Build.VERSION_CODES.LOLLIPOP_MR1, // 5.1
    										 CONNECTION_INTERVAL_8ms_TO_8ms, 
    										 1);    		
    		MappedValues.put(DEVICE_MODEL_NEXUS_7, nexus7Mapping);
    	}
    	{
    	    /** 2015 Kindle Fire 7 */
    	    AndroidDeviceInfo fireHD7_2015 = new AndroidDeviceInfo("2015 Kindle Fire 7", CONNECTION_INTERVAL_8ms_TO_8ms, 1);
            // The Fire entries are keyed by the model constants but carry a readable name, which
            // GetUserFacingName returns. The Nexus entries reuse the model string as their name.
            MappedValues.put(DEVICE_MODEL_FIRE_7_2015, fireHD7_2015);
    	    
    	    /** 2014 Kindle Fire HD 6 */
    	    AndroidDeviceInfo fireHD6_2014 = new AndroidDeviceInfo("2014 Kindle Fire HD 6", CONNECTION_INTERVAL_8ms_TO_8ms, 2);
            MappedValues.put(DEVICE_MODEL_FIRE_HD_6, fireHD6_2014);
            
            /** 2014 Kindle Fire HD 7 */
            AndroidDeviceInfo fireHD7_2014 = new AndroidDeviceInfo("2014 Kindle Fire HD 7", CONNECTION_INTERVAL_8ms_TO_8ms, 2);
            MappedValues.put(DEVICE_MODEL_FIRE_HD_7, fireHD7_2014);
            
            /** 2014 Kindle Fire HDX 8.9 */
            AndroidDeviceInfo fireHDX8_9_2014 = new AndroidDeviceInfo("2014 Kindle Fire HDX 8.9", CONNECTION_INTERVAL_24ms_TO_24ms, AndroidDeviceInfo.MaxRobotConnections);
            MappedValues.put(DEVICE_MODEL_FIRE_HDX_8_9, fireHDX8_9_2014);
    	}
    }
	
	public static byte[] GetConnectionInterval(String model, String api_level) {

		byte [] connectionInterval = null;

        // A forced interval bypasses both the table and the api_level argument, which is not
        // parsed on this path. A non-numeric level therefore throws only when no interval is
        // forced.
        if (forcedInterval != null) {
            //force an interval, set by forcedIntervalSet
            LoggingHelper.i(TAG, "Using forced interval: " + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
            connectionInterval = forcedInterval;
        }
        else{
            // Integer.valueOf throws NumberFormatException for a null or non-numeric string.
            Integer api = Integer.valueOf(api_level);

            connectionInterval = DEFAULT_CONNECTION_INTERVAL;

            // Example: model "Nexus 7" with level "21" returns the 8 ms array, while level "23"
            // falls back to the Nexus 7 default of 24 to 28. An unlisted model keeps the default
            // set above.
            if (MappedValues.containsKey(model)) {

                AndroidDeviceInfo model_data = MappedValues.get(model);

                connectionInterval = model_data.getConnectionInterval(api);
                LoggingHelper.i(TAG, "found a match: device: (" + model + "), API level: (" + api + "), byte array: " + Utils.byteArrayToHexString(connectionInterval));
            }
        }

        // The returned array is the shared static instance, not a copy.
        return connectionInterval;
	}

    public static void forcedIntervalSet(byte minMS, byte maxMS) {
        // Example: (30, 15) is swapped and stored as {0xc9, 15, 30}. Both bounds are bytes, so
        // each one is limited to the byte range.
        if (minMS > maxMS) {
            //swap so that min <= max
            byte tmp = minMS;
            minMS = maxMS;
            maxMS = tmp;
        }

        forcedInterval = new byte[] { (byte) 0xc9, minMS, maxMS };

        LoggingHelper.i(TAG, "setting forced connection interval for future connections to " + ((int)forcedInterval[1]) +" - " + ((int)forcedInterval[2]) + "ms" );

    }

    public static void forcedIntervalClear() {
        LoggingHelper.i(TAG, "clearing forced connection interval");
        forcedInterval = null;
    }

    /**
     * Returns a new two-element array holding min and max, or null when no interval is forced, so
     * callers cannot change the stored array through it.
     */
    public static final byte[] forcedIntervalGet() {

        if (forcedInterval == null) {
            return null;
        }
        else {
            byte[] result = new byte[2];
            // copy out, but drop 1st byte which is the command opcode
            result[0] = forcedInterval[1];
            result[1] = forcedInterval[2];
            return result;
        }
    }

    /**
     *  a user friendly human name, mapped from the sdk defined model strings
     */
    public static String GetUserFacingName(String model){
        // An unmapped model falls back to the raw model string and logs an error instead of
        // returning null.
        String result_name = model;

        if( MappedValues.containsKey(model) ){
            AndroidDeviceInfo device_info = MappedValues.get(model);
            result_name = device_info.userFacingName;
        }
        else{
            LoggingHelper.e(TAG, "unknown device (" + model + ") without a mapped name!");
        }

        LoggingHelper.i(TAG, "device: (" + model + "), name: " + result_name);

        return result_name;
    }

	/** for calculating the max number of simultaneous robots we can connect to from the info in the phone.
	 */
	public static int GetMaxRobotConnection(String model,
                                            String api_level){
		
		Integer api = Integer.valueOf(api_level);
		
		// Unknown models default to ten. For known ones, the Integer from the model's table is
		// unboxed here, and the wildcard entry seeded in the constructor supplies a value when the
		// level has no override.
		int maxRobotConnections=AndroidDeviceInfo.MaxRobotConnections;
		
		if( MappedValues.containsKey(model) ){
			AndroidDeviceInfo model_data = MappedValues.get(model);
			maxRobotConnections = model_data.getMaxRobotConnection(api);
		}
		
		LoggingHelper.i(TAG, "device: (" + model + "), API level: (" + api + "), max robot connections: " + maxRobotConnections);

		return maxRobotConnections;
	}
}
