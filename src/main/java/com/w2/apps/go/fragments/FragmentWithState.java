/*
 * Restores a fragment's UI state from the shared FragmentStateHolder when its view state is
 * restored, and saves the current state there on detach. Subclasses supply the default object,
 * whose class keys the lookup, plus methods to apply and capture state.
 */
package com.w2.apps.go.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.w2.apps.go.settings.FragmentStateHolder;

public abstract class FragmentWithState extends Fragment {
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onCreateView, so subclasses can use their views inside applySavedState.
        FragmentStateHolder.UiFragmentState defaultState = defaultStateObject();
        FragmentStateHolder.UiFragmentState state = FragmentStateHolder.getInstance()
                .getSavedUiState(defaultState.getClass(), defaultState);

        applySavedState(state);
    }

    @Override
    public void onDetach() {
        FragmentStateHolder.getInstance().saveUiStateForFragment(getCurrentState());
        super.onDetach();
    }

    protected abstract <T extends FragmentStateHolder.UiFragmentState> void applySavedState(T savedState);

    protected abstract <T extends FragmentStateHolder.UiFragmentState> T getCurrentState();

    protected abstract <T extends FragmentStateHolder.UiFragmentState> T defaultStateObject();
}
