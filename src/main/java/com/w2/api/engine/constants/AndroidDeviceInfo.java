/*
 * Stores, for one device, a connection interval byte array and a maximum robot connection count,
 * both keyed by Android API level. Entry -1 (APILevelWildCard) holds the defaults passed to the
 * constructor. Both getters look up the exact level first and then fall back to that wildcard
 * entry. The two addAPILevelMapping overloads add per-level overrides, and the range form calls
 * the single-level one once for each level.
 */
package com.w2.api.engine.constants;

import android.util.SparseArray;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

public class AndroidDeviceInfo {
    private static final String TAG = "AndroidDeviceInfo";

	public static final Integer APILevelWildCard = -1;
	public static final Integer MaxRobotConnections = 10;
	
	private final SparseArray<byte[]> apiLevelToConnectionInterval;
	private final SparseArray<Integer> apiLevelToMaxRobotConnection;
	public final String userFacingName;
	
	public AndroidDeviceInfo(String name,
							 byte[] defaultConnectionInterval,
							 int maxNumRobotConnections) {
		this.userFacingName = name;

		this.apiLevelToConnectionInterval = new SparseArray<byte[]>();
		// Seeding the wildcard here is what makes the getters' fallback work. It also stops later
		// overrides of key -1, because addAPILevelMapping skips keys that are already present.
		this.apiLevelToConnectionInterval.put(APILevelWildCard, defaultConnectionInterval);
		
		this.apiLevelToMaxRobotConnection = new SparseArray<Integer>();
		this.apiLevelToMaxRobotConnection.put(APILevelWildCard, maxNumRobotConnections);
	}
	
	public byte[] getConnectionInterval(int apiLevel) {
		byte[] returnedIntervals = this.apiLevelToConnectionInterval.get(apiLevel);
		if( returnedIntervals == null ){
			returnedIntervals = this.apiLevelToConnectionInterval.get(APILevelWildCard);
		}
		
		return returnedIntervals;
	}
	
	public Integer getMaxRobotConnection(int api_level) {
		Integer maxConnections = this.apiLevelToMaxRobotConnection.get(api_level);
		if( maxConnections == null ) {
			maxConnections = this.apiLevelToMaxRobotConnection.get(APILevelWildCard);
		}
		
		return maxConnections;
	}
	
	public void addAPILevelMapping(int api_level,
								   byte[] connectionInterval,
								   Integer maxRobotConnection){
		
		// Overrides with a zero or negative count or a null interval are dropped silently. An
		// existing entry for the level is never replaced, so the first mapping added for a level
		// wins.
		if( maxRobotConnection > 0 && connectionInterval != null ){
			if( this.apiLevelToConnectionInterval.get(api_level) == null ) {
                LoggingHelper.i(TAG, "added special mapping for (" + this.userFacingName + ") - connection interval: " + Utils.byteArrayToHexString(connectionInterval) + ", maxConnections: " + maxRobotConnection);
				this.apiLevelToConnectionInterval.put(api_level, connectionInterval);
				this.apiLevelToMaxRobotConnection.put(api_level, maxRobotConnection);
			}
		}
	}
	
	public void addAPILevelMapping(int min_api_level,
								   int max_api_level,
								   byte[] connectionInterval,
								   Integer maxRobotConnection) {
		// The range is inclusive at both ends: 19 to 22 writes four levels, and a min greater than
		// max writes none.
		if( min_api_level <= max_api_level ) {
			for( int currAPI=min_api_level; currAPI<=max_api_level; currAPI++ ){
				this.addAPILevelMapping(currAPI,
										connectionInterval,
										maxRobotConnection);
			}
		}
	}

}
