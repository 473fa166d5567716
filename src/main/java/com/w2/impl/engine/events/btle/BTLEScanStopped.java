/*
 * Event that records the stop time passed in when a Bluetooth LE scan ends.
 */
package com.w2.impl.engine.events.btle;

import com.w2.api.engine.events.W2Event;

public class BTLEScanStopped implements W2Event {

    private long stopTime;

    public BTLEScanStopped(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getStopTime() {
        return stopTime;
    }
}
