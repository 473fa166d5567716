/*
 * Keeps a list of robot ids for each robot type, and converts it to and from a JSON object. The
 * JSON keys are the CHROME_DASH and CHROME_DOT strings, and the values are integer arrays. Both
 * directions use the same two constants, so a map written by toJson reads back through fromJson
 * with the same keys. Any type other than DASH or DOT is logged and left out on either side. For
 * example, {DASH:[3,7]} becomes {"CHROME_DASH":[3,7]}.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import com.w2.api.engine.constants.RobotType;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentRobots extends HashMap<RobotType, List<Integer>> {

    private static final String kChromeRobotTypeDash = "CHROME_DASH";
    private static final String kChromeRobotTypeDot = "CHROME_DOT";
    private static final String TAG = RecentRobots.class.getSimpleName();

    /**
     * Maps a stored key back to a type. Any other string is logged and yields UNKNOWN, which
     * fromJson uses as its signal to skip the entry.
     */
    private static RobotType robotTypeFromString(final String robotTypeString) {
        switch (robotTypeString) {
            case kChromeRobotTypeDash:
                return RobotType.DASH;

            case kChromeRobotTypeDot:
                return RobotType.DOT;

            default:
                LoggingHelper.e(TAG, "Received unrecognized robotTypeString: %s", robotTypeString);
                return RobotType.UNKNOWN;
        }
    }

    /**
     * Returns null instead of a key for types with no stored name, so toJson can skip them.
     */
    private static String strFromRobotType(final RobotType robotType) {
        switch (robotType) {
            case DASH:
                return kChromeRobotTypeDash;
            case DOT:
                return kChromeRobotTypeDot;
            default:
                LoggingHelper.e(TAG, "Received unhandled RobotType: %s", robotType.name());
                return null;
        }
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            for (final Map.Entry<RobotType, List<Integer>> entry : this.entrySet()) {
                final String robotTypeStr = strFromRobotType(entry.getKey());
                if (robotTypeStr != null) {
                    // The list is turned into an array first so the JSONArray holds its integer
                    // elements.
                    json.put(robotTypeStr,
                             new JSONArray(entry.getValue().toArray()));
                }
            }
         }
        catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Failed to serialize RecentRobots. Returning empty map.");
        }
        // After a JSONException, the object returned holds whatever entries were put before the
        // failure.
        return json;
    }

    /**
     * Ids are kept in array order. A key whose value is not an array, or an element that getInt
     * cannot read as an int, throws JSONException to the caller.
     */
    public static RecentRobots fromJson(final JSONObject RobotsJson) throws JSONException {
        final RecentRobots map = new RecentRobots();
        final Iterator<String> keysIter = RobotsJson.keys();

        while (keysIter.hasNext()) {
            final String robotTypeStr = keysIter.next();
            final JSONArray jsValue = RobotsJson.getJSONArray(robotTypeStr);
            final LinkedList<Integer> value = new LinkedList<>();
            // convert from JSONArray to List
            for (int ii = 0; ii < jsValue.length(); ++ii) {
                value.add(jsValue.getInt(ii));
            }

            final RobotType robotType = robotTypeFromString(robotTypeStr);
            if (robotType != RobotType.UNKNOWN) {
                map.put(robotType, value);
            }
        }
        return map;
    }
}
