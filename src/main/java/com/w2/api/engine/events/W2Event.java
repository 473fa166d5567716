package com.w2.api.engine.events;

/**
 * Marker interface for event sent using the internal event bus
 */
public interface W2Event {

}
