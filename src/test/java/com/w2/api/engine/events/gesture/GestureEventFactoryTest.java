/*
 * Tests GestureEventFactory's events by giving each event's alert handler a history of sensor sets
 * built from JSON and checking whether it would fire. The fires helper adds the sets oldest first,
 * so its last string is the current state. acc builds a set with a single x, y, z reading under
 * key 2003, and times repeats one set. A reused event can answer differently for the same history,
 * so the shake and phase tests depend on the order of their checks.
 */
package com.w2.api.engine.events.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.w2.impl.engine.operators.RobotSensorHistoryInternal;
import com.w2.impl.engine.operators.RobotSensorSetImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GestureEventFactoryTest {
    /** Whether the event fires on a history of these sensor sets (oldest first). */
    private static boolean fires(GestureEvent event, String... sets) throws Exception {
        RobotSensorHistoryInternal history = new RobotSensorHistoryInternal();
        for (String set : sets) {
            history.addState(RobotSensorSetImpl.fromJson(new JSONObject(set)));
        }
        return event.getShouldAlertHandler().shouldAlert(event, history);
    }

    private static String acc(double x, double y, double z) {
        return "{\"2003\":{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}}";
    }

    private static String[] times(int n, String set) {
        String[] sets = new String[n];
        Arrays.fill(sets, set);
        return sets;
    }

    @Test
    public void objectsFireAboveTheReflectanceLimit() throws Exception {
        String near = "{\"3000\":{\"refl\":0.8},\"3001\":{\"refl\":0.9},\"3002\":{\"refl\":0.6}}";
        String far = "{\"3000\":{\"refl\":0.8},\"3001\":{\"refl\":0.1},\"3002\":{\"refl\":0.2}}";
        // Threshold 0.5: near has 0.9 and 0.6 under keys 3001 and 3002, far only 0.1 and 0.2. Far
        // does not fire although its 3000 value is 0.8, so that key alone does not make either
        // event fire.
        assertTrue(fires(GestureEventFactory.detectObjectFront(0.5, null), near));
        assertFalse(fires(GestureEventFactory.detectObjectFront(0.5, null), far));
        assertTrue(fires(GestureEventFactory.detectObjectBack(0.5, null), near));
        assertFalse(fires(GestureEventFactory.detectObjectBack(0.5, null), far));
        // A threshold of 0 yields no event at all.
        assertNull(GestureEventFactory.detectObjectFront(0, null));
    }

    @Test
    public void pitchAndRollFiresWhenTilted() throws Exception {
        GestureEvent event = GestureEventFactory.orientationPitchAndRoll(null);
        assertTrue(fires(event, acc(-0.9, 0, 0.3)));
        // An x of -0.9 is reported as a forward pitch.
        assertEquals("Forward", event.getInformation().get("Pitch"));
        assertFalse(fires(event, acc(0.1, 0.2, 1)));
    }

    @Test
    public void shakeFiresOnlyWhenShakingBegins() throws Exception {
        GestureEvent event = GestureEventFactory.orientationShake(null);
        // Ten level readings never fire. Ten readings of x 2, y 1, z 1 fire once, and the same ten
        // again on the same event do not.
        assertFalse(fires(event, times(10, acc(0, 0, 1))));
        assertTrue(fires(event, times(10, acc(2, 1, 1))));
        assertFalse(fires(event, times(10, acc(2, 1, 1))));
        // A fresh event given only eight such sets does not fire, so the history must be long
        // enough.
        assertFalse(fires(GestureEventFactory.orientationShake(null), times(8, acc(2, 1, 1))));
    }

    @Test
    public void slideAndDropFireOnEnteringTheWatchedPhase() throws Exception {
        GestureEvent slide = GestureEventFactory.gestureSlideAlongAxis("x", true, null);
        // With only STARTED in the mask, a set with x 0.1 does not fire and the next call, with x
        // 0.5, does.
        slide.setEventPhaseMask(EventPhase.STARTED.getValue());
        assertFalse(fires(slide, acc(0.1, 0, 1)));
        assertTrue(fires(slide, acc(0.5, 0, 1)));
        GestureEvent drop = GestureEventFactory.gestureDrop(null);
        drop.setEventPhaseMask(EventPhase.STARTED.getValue());
        assertFalse(fires(drop, acc(0, 0, 1)));
        // A z of 0.05 fires the drop's STARTED phase, while a z of 1 does not.
        assertTrue(fires(drop, acc(0, 0, 0.05)));
    }
}
