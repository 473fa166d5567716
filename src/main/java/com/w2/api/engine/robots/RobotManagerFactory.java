package com.w2.api.engine.robots;

import android.content.Context;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.impl.engine.robots.RobotManagerImpl;

/**
 * Holds the one RobotManager. It is created on the first successful call (on a Looper thread); a manager whose
 * constructor throws (no Bluetooth, Bluetooth off) is not kept, so a later call tries again.
 */
public class RobotManagerFactory {
    private static RobotManager instance;

    public static synchronized RobotManager getRobotManager(Context context) throws APIException {
        if (instance == null) {
            instance = new RobotManagerImpl(context);
        }
        return instance;
    }

    /** The manager if one was created, else null (used by the native upcalls, which have no Context). */
    public static synchronized RobotManager getInstance() {
        return instance;
    }
}
