/*
 * Callback deciding, from an event and sensor history, whether it alerts.
 */
package com.w2.api.engine.events.gesture;

import com.w2.api.engine.operators.RobotSensorHistory;

public interface GestureAlertHandler {
    public boolean shouldAlert(GestureEvent event, RobotSensorHistory state);
}
