/*
 * Holds a cached resource entry: its version info, a resource string and a base directory. All
 * three fields are final and are returned unchanged by their getters, so an instance keeps the
 * values it was constructed with.
 */
package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

import java.io.File;

public class CachedResource {
    private final FirmwareResourceVersionInfo versionInfo;
    private final String resource;
    private final File baseDir;

    public CachedResource(FirmwareResourceVersionInfo versionInfo, String resource, File baseDir) {
        this.versionInfo = versionInfo;
        this.resource = resource;
        this.baseDir = baseDir;
    }

    public FirmwareResourceVersionInfo getVersionInfo() { return versionInfo; }
    public String getResource() { return resource; }
    public File getBaseDir() { return baseDir; }
}
