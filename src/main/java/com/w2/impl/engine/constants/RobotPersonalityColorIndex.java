package com.w2.impl.engine.constants;

/**
 * A robot's personality colour; the ordinal is the colour's id in the firmware, NONE (0) for an unconfigured robot.
 */
public enum RobotPersonalityColorIndex {
    NONE,
    BLUE,
    GREEN,
    ORANGE,
    PURPLE,
    RED,
    YELLOW
}
