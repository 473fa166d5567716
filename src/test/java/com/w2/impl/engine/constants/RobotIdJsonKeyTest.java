/*
 * Checks the fromJsonKey lookups on the command and sensor id enums. A lookup through either the
 * public or the internal enum can return an id from the other one. Keys that match no id, whether
 * numeric ("999", "0") or not ("tm"), give null.
 */
package com.w2.impl.engine.constants;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.constants.RobotSensorId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotIdJsonKeyTest {
    @Test
    public void fromJsonKeyFindsPublicAndInternalIdsAndNothingElse() {
        assertSame(RobotCommandId.EYE_RING, RobotCommandId.fromJsonKey("100"));
        assertSame(RobotCommandId.LAUNCHER_RELOAD, RobotCommandId.fromJsonKey("401"));
        // Key "1" is looked up through the public RobotCommandId and comes back as an internal id.
        assertSame(RobotCommandIdInternal.POWER, RobotCommandId.fromJsonKey("1"));
        assertSame(RobotCommandIdInternal.USER_SETTINGS, RobotCommandIdInternal.fromJsonKey("5000"));
        assertNull(RobotCommandId.fromJsonKey("999"));

        assertSame(RobotSensorId.ACCELEROMETER, RobotSensorIdInternal.fromJsonKey("2003"));
        assertSame(RobotSensorIdInternal.BATTERY, RobotSensorIdInternal.fromJsonKey("3006"));
        assertNull(RobotSensorIdInternal.fromJsonKey("0"));
        assertNull(RobotSensorIdInternal.fromJsonKey("tm"));
    }
}
