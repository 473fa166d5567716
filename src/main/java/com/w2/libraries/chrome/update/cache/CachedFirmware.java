/*
 * Pairs a firmware image's bytes with their version info. The constructor stores the array as
 * given and the getter returns that same array, so changes made through either reference are
 * shared.
 */
package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

public class CachedFirmware {
    private final FirmwareResourceVersionInfo versionInfo;
    private final byte[] firmware;

    public CachedFirmware(FirmwareResourceVersionInfo versionInfo, byte[] firmware) {
        this.versionInfo = versionInfo;
        this.firmware = firmware;
    }

    public FirmwareResourceVersionInfo getVersionInfo() { return versionInfo; }
    public byte[] getFirmware() { return firmware; }
}
