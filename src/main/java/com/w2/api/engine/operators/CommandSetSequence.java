package com.w2.api.engine.operators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An animation: command sets sent one after another. Read from an animation file,
 * {"data":[{"duration":seconds,"commands":{command-set JSON}}, ...]}; each frame starts when the one before it ends.
 */
public class CommandSetSequence {
    private static final String DATA = "data";
    private static final String DURATION = "duration";
    private static final String COMMANDS = "commands";

    private final List<CommandSetSequenceFrameFixed> frames = new ArrayList<>();

    /**
     * Replaces the frames with those of the animation JSON.
     */
    public void fromJson(JSONObject json) throws JSONException {
        frames.clear();
        JSONArray data = json.getJSONArray(DATA);
        double start = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            CommandSetSequenceFrame frame = new CommandSetSequenceFrame(item.getDouble(DURATION),
                    RobotCommandSet.fromJson(item.getJSONObject(COMMANDS)));
            frames.add(new CommandSetSequenceFrameFixed(start, frame));
            start += frame.getDuration();
        }
    }

    public int size() {
        return frames.size();
    }

    public CommandSetSequenceFrameFixed getFixedFrame(int index) {
        return frames.get(index);
    }
}
