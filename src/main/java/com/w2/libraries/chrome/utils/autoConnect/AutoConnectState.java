package com.w2.libraries.chrome.utils.autoConnect;

/**
 * States where the auto connect manager can be.
 */
public enum AutoConnectState {
    /**
     * Initial and idle state; isStopped() tests for it and Stop returns here.
     */
    Start,
    AutoSearching,
    AutoConnecting
}
