/*
 * Checks that a robot command set written to JSON keeps each command under its id key, and that
 * reading the JSON back drops ids the set has no command for and rebuilds the same JSON. It also
 * checks that merging two sets keeps the commands of both, with the merged-in command replacing
 * one under the same id.
 */
package com.w2.api.engine.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotCommandSetTest {
    @Test
    public void jsonRoundTripKeepsEveryCommandAndSkipsUnknownIds() throws Exception {
        JSONObject json = RobotCommandSet.emptySet()
                .addCommandSound(new Speaker("HORN", 0.5))
                .addCommandLeftAndRightEarLight(new LightRGB(1, 0, 0), new LightRGB(0, 1, 0))
                .addCommandEyeRing(new EyeRing(0.5, new boolean[]{true, false, true}))
                .addCommandHeadPositionTiltAndPan(new HeadPosition(Math.PI / 2), new HeadPosition(0))
                .addCommand(RobotCommandIdInternal.POWER, new SetPower(SetPower.State.REBOOT_APP))
                .toJson();
        // The speaker name HORN is written to the file field as SYSTHORN.
        assertEquals("SYSTHORN", json.getJSONObject("300").getString("file"));
        // Key 103 holds the second ear light, LightRGB(0, 1, 0), so its g is 1.
        assertEquals(1, json.getJSONObject("103").getDouble("g"), 0);
        // The eye ring pattern true, false, true becomes the bit mask 0b101 = 5.
        assertEquals(5, json.getJSONObject("100").getInt("leds"));
        // A tilt of PI / 2 radians is written as 90 degrees, with a small tolerance for rounding.
        assertEquals(90, json.getJSONObject("202").getDouble("degree"), 1e-9);
        assertEquals(2, json.getJSONObject("1").getInt("pwr"));

        // Round-tripping through a string and adding the unknown id 999 checks that the reader
        // skips keys it has no command for.
        JSONObject read = new JSONObject(json.toString()).put("999", new JSONObject());
        JSONObject again = RobotCommandSet.fromJson(read).toJson();
        assertFalse(again.has("999"));
        assertEquals(json.toString(), again.toString());
    }

    @Test
    public void mergeKeepsBothSetsAndTheLaterCommandWins() throws Exception {
        RobotCommandSet set = RobotCommandSet.emptySet()
                .addCommandTailLight(new LightMono(0.2))
                .addCommandChestLight(new LightRGB(1, 0, 0));
        // Both sets hold a tail light, so the merged set's 0.9 must replace 0.2 while the chest
        // light stays.
        set.merge(RobotCommandSet.emptySet().addCommandTailLight(new LightMono(0.9)));
        JSONObject json = set.toJson();
        assertEquals(0.9, json.getJSONObject("105").getDouble("brightness"), 0);
        assertEquals(1, json.getJSONObject("104").getDouble("r"), 0);
    }
}
