package com.w2.impl.engine.constants;

/**
 * A robot's greeting animation; the ordinal is the animation's id in the firmware.
 */
public enum RobotPersonalityAnimationIndex {
    NONE,
    ANIMATION_1,
    ANIMATION_2,
    ANIMATION_3
}
