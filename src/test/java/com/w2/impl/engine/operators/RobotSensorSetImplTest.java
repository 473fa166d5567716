/*
 * Checks that RobotSensorSetImpl.fromJson turns each known numeric key of a JSON object into a
 * typed sensor and skips any other key. The sensors are then read back through getSensor with both
 * public and internal ids.
 */
package com.w2.impl.engine.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.components.sensors.Accelerometer;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.components.sensors.Distance;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.impl.engine.component.sensors.Battery;
import com.w2.impl.engine.constants.RobotSensorIdInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotSensorSetImplTest {
    @Test
    public void fromJsonBuildsEachSensorAndSkipsUnknownKeys() throws Exception {
        RobotSensorSetImpl set = RobotSensorSetImpl.fromJson(new JSONObject("{"
                + "\"1000\":{\"s\":1},"
                + "\"2003\":{\"x\":0.1,\"y\":-0.2,\"z\":1},"
                + "\"3001\":{\"cm\":12,\"refl\":0.7},"
                + "\"3006\":{\"level\":2,\"chg\":1,\"volt\":4.1},"
                + "\"tm\":{\"t\":5}}"));

        // Five keys go in, but "tm" matches no sensor id, so four sensors are expected.
        assertEquals(4, set.getSensorIDs().size());
        assertTrue(((Button) set.getSensor(RobotSensorId.BUTTON_MAIN)).isPressed());
        Accelerometer acc = (Accelerometer) set.getSensor(RobotSensorId.ACCELEROMETER);
        assertEquals(-0.2, acc.getY(), 0);
        assertEquals(1, acc.getZ(), 0);
        assertEquals(0.7, ((Distance) set.getSensor(RobotSensorId.DISTANCE_FRONT_RIGHT_FACING)).getReflectance(), 0);
        Battery battery = (Battery) set.getSensor(RobotSensorIdInternal.BATTERY);
        // A battery "level" of 2 must come out as the warning level, and "chg":1 must come out as
        // charging.
        assertEquals(Battery.BatteryLevel.BATTERY_LEVEL_WARNING, battery.getBatteryLevel());
        assertTrue(battery.getCharging());
    }
}
