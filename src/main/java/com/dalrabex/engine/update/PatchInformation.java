/*
 * Keeps two properties of a patch: the numeric internalVersion and the display string version.
 * Both are mutable and neither is checked.
 */
package com.dalrabex.engine.update;

import com.dalrabex.engine.core.ConfigurationBean;

/**
 * The newest patch downloaded by AutomaticUpdater.
 */
public class PatchInformation implements ConfigurationBean {
    /**
     * Reads 0 until set; because it is a long, it compares numerically, unlike the version string.
     */
    private long internalVersion;
    private String version;

    public long getInternalVersion() {
        return internalVersion;
    }

    public void setInternalVersion(long internalVersion) {
        this.internalVersion = internalVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
