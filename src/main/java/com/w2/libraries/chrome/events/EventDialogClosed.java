package com.w2.libraries.chrome.events;

/**
 * <p>
 * Fired when user is done with event dialog or they dismissed it
 * </p>
 *
 */
public class EventDialogClosed {
}
