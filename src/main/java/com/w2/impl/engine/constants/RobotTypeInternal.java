package com.w2.impl.engine.constants;

/**
 * Robot types as the engine sees them: the public ones plus each robot in firmware-update (DFU) mode.
 */
public enum RobotTypeInternal {
    UNKNOWN,
    DASH,
    DOT,
    DASH_DFU,
    DOT_DFU
}
