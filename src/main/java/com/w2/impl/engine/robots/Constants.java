package com.w2.impl.engine.robots;

import java.util.UUID;

/**
 * Common constants that are used across various components of the API.
 */
public class Constants {
    /**
     * The UUID for the Characteristic Configuration Descriptor. This Descriptor is used to tell
     * when notify and indicate are enabled or disabled for the characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_ID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
