package com.w2.apps.go;

import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.flurry.WWFlurry;

/**
 * The Go application: WWApplication sets up Picasso, updates, localization, auto-connect and robot events;
 * this class starts the Flurry session handling before that.
 */
public class GoApplication extends WWApplication {

    private static final String FLURRY_KEY = "GO_ANDROID_FLURRY_KEY";

    @Override
    public void willCreateApplication() {
        WWFlurry.initialize(FLURRY_KEY, this);
    }
}
