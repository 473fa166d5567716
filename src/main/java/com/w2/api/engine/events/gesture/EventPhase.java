/*
 * Phases of a gesture, each with a text name and a bit value.
 */
package com.w2.api.engine.events.gesture;

public enum EventPhase {
    IDLE("idle"),
    STARTED("started"),
    ESTABLISHED("established"),
    COMPLETED("completed"),
    CANCELLED("cancelled");


    /**
     * One bit per phase by declaration order: IDLE 1, STARTED 2, up to CANCELLED 16.
     */
    public int getValue() {
        return 1 << this.ordinal();
    }

    @Override
    public String toString() {
        return this.phaseDescription;
    }

    private final String phaseDescription;

    EventPhase(String phaseDescription) {
        this.phaseDescription = phaseDescription;
    }
}
