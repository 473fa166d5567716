/*
 * Event that records the start time passed in when a Bluetooth LE scan begins.
 */
package com.w2.impl.engine.events.btle;

import com.w2.api.engine.events.W2Event;

public class BTLEScanStarted implements W2Event {

    private final long startTime;

    public BTLEScanStarted(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
