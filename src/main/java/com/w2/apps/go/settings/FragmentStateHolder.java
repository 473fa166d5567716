/*
 * Keeps one UI state object per state class in a process-wide map, so a fragment can read back
 * what it last saved. The holder itself is a lazily created singleton that uses double-checked
 * locking on a volatile field.
 */
package com.w2.apps.go.settings;

import java.io.Serializable;
import java.util.HashMap;

public class FragmentStateHolder {

    public interface UiFragmentState extends Serializable {

    }

    private HashMap<Class, Serializable> states = new HashMap<>();
    private static volatile FragmentStateHolder instance;

    public static FragmentStateHolder getInstance() {
        // The volatile field is read once into a local, so after creation the common path costs a
        // single volatile read.
        FragmentStateHolder localInstance = instance;
        if (localInstance == null) {
            synchronized (FragmentStateHolder.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FragmentStateHolder();
                }
            }
        }

        return localInstance;
    }

    /**
     * On a miss the default is stored, so later calls for that class return the same object even
     * if they pass another default. Lookup uses the class passed in, while saving uses the value's
     * runtime class, so the two meet only when these are the same class.
     */
    public <T extends UiFragmentState> T getSavedUiState(Class<? extends UiFragmentState> state, T defaultValue) {
        T savedState = (T) states.get(state);
        if (savedState == null) {
            states.put(state, defaultValue);
            savedState = defaultValue;
        }

        return savedState;
    }

    public <T extends UiFragmentState> void saveUiStateForFragment(T value) {
        states.put(value.getClass(), value);
    }
}
