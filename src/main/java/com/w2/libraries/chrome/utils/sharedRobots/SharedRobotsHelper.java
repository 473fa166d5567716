/*
 * Stores the most recent robot ids for each type in one file, which is read and rewritten as a
 * whole in the RecentRobots JSON form. saveConnctedRobotInfo loads the map, replaces or drops the
 * entry for one robot's type, and writes the map back through saveRecentRobots. getSavedRobots
 * only reads. A file that cannot be parsed is reported, logged and treated as an empty map.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.utils.FileManager;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedRobotsHelper {

    private static final String kRECENT_ROBOTS_FILE_NAME = ".recentlyConnectedRobotsV2";
    private static final String TAG = SharedRobotsHelper.class.getSimpleName();

    /**
     * Created on the first save and reused for later saves. Loads build their own FileManager
     * instead.
     */
    private static FileManager kFileManager = null;

    /**
     * Groups ids by type in list order, then overwrites the file with only those entries. For
     * example, DASH 3, DOT 5, DASH 7 gives DASH:[3,7] and DOT:[5].
     */
    private static void saveConnectedRobotsWithList( final List<Robot> connectedRobotList) {
        final RecentRobots recentlyConnectedRobots = new RecentRobots();

        for (Robot robot : connectedRobotList) {
            List<Integer> robotsWithType = recentlyConnectedRobots.get(robot.getRobotType());
            if (robotsWithType == null)
                robotsWithType = new LinkedList<>();

            robotsWithType.add(robot.getRobotId());
            recentlyConnectedRobots.put(robot.getRobotType(), robotsWithType);
        }

        saveRecentRobots(recentlyConnectedRobots);
    }

    /**
     * After this call the robot's type holds at most one id. With a stored
     * {"CHROME_DASH":[3],"CHROME_DOT":[5]} and a DOT robot with id 9, true gives DOT:[9] and false
     * drops DOT. DASH:[3] stays either way.
     */
    public static void saveConnctedRobotInfo(final Robot connectedRobot, final boolean saveRobotState) {
        RecentRobots recentlyConnectedRobots = null;
        try {
            final JSONObject recentlyConnectedRobotsObj = new FileManager().
                    loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            recentlyConnectedRobots = RecentRobots.fromJson(recentlyConnectedRobotsObj);
        } catch (final JSONException e) {
            WWFlurry.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
        // Falling back to an empty map lets the save go ahead even when the stored file could not
        // be parsed.
        if(recentlyConnectedRobots == null) {
            recentlyConnectedRobots = new RecentRobots();
        }
        RobotType robotType = connectedRobot.getRobotType();
        if(recentlyConnectedRobots.containsKey(robotType)) {
            recentlyConnectedRobots.remove(robotType);
        }

        final List<Integer> robotsWithType = new LinkedList<>();
        robotsWithType.add(connectedRobot.getRobotId());
        if (saveRobotState)
            recentlyConnectedRobots.put(robotType, robotsWithType);

        saveRecentRobots(recentlyConnectedRobots);
    }

    public static synchronized RecentRobots getSavedRobots() {
        RecentRobots recentlyConnectedRobots = null;
        try {
            final JSONObject recentlyConnectedRobotsObj = new FileManager().loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            recentlyConnectedRobots = RecentRobots.fromJson(recentlyConnectedRobotsObj);
        } catch (final JSONException e) {
            WWFlurry.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
        if (recentlyConnectedRobots == null) {
            recentlyConnectedRobots = new RecentRobots();
        }
        return recentlyConnectedRobots;
    }

    /**
     * Synchronized on the class, as getSavedRobots is, so a write and a read through these two
     * methods do not overlap. A failed write is reported and logged, not thrown.
     */
    private static synchronized void saveRecentRobots(final RecentRobots recentlyConnectedRobots) {
        try {
            if (kFileManager == null) {
                kFileManager = new FileManager();
            }
            kFileManager.saveContentToFile(kRECENT_ROBOTS_FILE_NAME,
                    "",
                    recentlyConnectedRobots.toJson().toString());
        } catch (final IOException e) {
            WWFlurry.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
    }
}
