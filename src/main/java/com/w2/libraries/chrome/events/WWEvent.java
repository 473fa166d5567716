package com.w2.libraries.chrome.events;

/**
 * <p>
 * Marker interface for robot chrome events
 * </p>
 * <p>
 * Usually, one class per event, event contains relative information to the event
 * </p>
 *
 */
public interface WWEvent {
}
