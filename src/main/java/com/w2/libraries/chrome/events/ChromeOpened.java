package com.w2.libraries.chrome.events;

/**
 * Triggered when chrome is opened
 */
public class ChromeOpened implements WWEvent {
}
