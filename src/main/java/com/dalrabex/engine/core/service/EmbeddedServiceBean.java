/*
 * Keeps one service entry as three mutable properties. Settings is stored exactly as given and
 * nothing here decodes it, so whoever reads it has to decode it.
 */
package com.dalrabex.engine.core.service;

/**
 * One entry of services.json; settings is the URL-encoded JSON of the service.
 */
public class EmbeddedServiceBean {
    /**
     * Reads false until set.
     */
    private boolean enabled;
    private String clazz;
    private String settings;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }
}
