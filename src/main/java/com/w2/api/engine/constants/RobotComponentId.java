package com.w2.api.engine.constants;

/**
 * Generic robot component id
 */
public interface RobotComponentId {
    /**
     * Returns the component's numeric id.
     */
    int getValue();
}
