/*
 * Checks that a command set sequence read from JSON keeps its frames in order, gives each frame a
 * start second equal to the sum of the durations before it, and keeps each frame's commands.
 */
package com.w2.api.engine.operators;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandSetSequenceTest {
    @Test
    public void framesStartWhenTheEarlierFramesEnd() throws Exception {
        CommandSetSequence sequence = new CommandSetSequence();
        sequence.fromJson(new JSONObject("{\"data\":["
                + "{\"duration\":0.5,\"commands\":{\"102\":{\"r\":1}}},"
                + "{\"duration\":1.25,\"commands\":{}},"
                + "{\"duration\":2,\"commands\":{\"300\":{\"file\":\"SYSTHORN\"}}}]}"));

        assertEquals(3, sequence.size());
        // Start seconds trace as 0, then 0.5, then 0.5 + 1.25 = 1.75; these sums are exact in
        // binary floating point, so the tolerance can be zero.
        assertEquals(0, sequence.getFixedFrame(0).getStartSecond(), 0);
        assertEquals(0.5, sequence.getFixedFrame(1).getStartSecond(), 0);
        assertEquals(1.75, sequence.getFixedFrame(2).getStartSecond(), 0);
        assertEquals("SYSTHORN", sequence.getFixedFrame(2).getFrame().getCommandSet().toJson()
                .getJSONObject("300").getString("file"));
    }
}
