/*
 * Abstract base for commands that set robot user settings; it holds the JSON key names its
 * subclasses write. Its parseJson only logs, so a subclass that does not override it ignores
 * incoming JSON and keeps its constructor values.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.logging.LoggingHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigureUserSettings implements RobotCommand {
    private static final String TAG = "ConfigureUserSettings";

    public ConfigureUserSettings() { /* empty constructor */ }

    static final String NAME       = "name";
    static final String COLOR      = "color";
    static final String ANIM       = "anim";

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        LoggingHelper.i(TAG, "This method is not implemented");
    }
}
