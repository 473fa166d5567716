package com.w2.libraries.chrome.events;

/**
 * Triggered when chrome is dismissed
 */
public class ChromeClosed implements WWEvent {
}
