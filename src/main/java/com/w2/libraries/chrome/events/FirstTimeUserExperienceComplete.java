package com.w2.libraries.chrome.events;

import com.w2.api.engine.events.W2Event;

/**
 * Triggered at the end of Walkthrough sequence
 */
public class FirstTimeUserExperienceComplete implements W2Event {
}
