/*
 * Holds one configuration entry as plain mutable properties, each with a getter and setter.
 * Nothing here validates, derives or defaults a value, so each field reads false or null until a
 * setter or a binder fills it.
 */
package com.dalrabex.engine.core;

import java.util.List;

/**
 * One entry of initializer.json.
 */
public class MessageHandlerContextInitializerBean {
    private boolean enabled;
    private String clazz;
    private String processor;
    private String direction;
    /**
     * The setter keeps the list reference it is given and the getter returns that same reference,
     * so any change made to the returned list shows up in this bean.
     */
    private List<String> handlers;
    /**
     * Held as a plain string with no check; Record and RecordDetail carry a field of the same
     * name.
     */
    private String rescheduleContextInitializer;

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

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public List<String> getHandlers() {
        return handlers;
    }

    public void setHandlers(List<String> handlers) {
        this.handlers = handlers;
    }

    public String getRescheduleContextInitializer() {
        return rescheduleContextInitializer;
    }

    public void setRescheduleContextInitializer(String rescheduleContextInitializer) {
        this.rescheduleContextInitializer = rescheduleContextInitializer;
    }
}
