/*
 * Plain mutable holder, exposed as a ConfigurationBean, that stores one logging level per named
 * logger through getter and setter pairs. Every level starts at INFO and keeps whatever string its
 * setter is given, with no parsing or validation here.
 */
package com.dalrabex.engine.logging;

import com.dalrabex.engine.core.ConfigurationBean;

/**
 * 系统日志配置
 */
public class LoggingBean implements ConfigurationBean {

    /**
     * Levels are kept as text, not as Logback Level objects. The seven fields follow the seven
     * LOG_ loggers in Logging, from cleaner through root.
     */
    private final static String DEFAULT_LOGGING_LEVEL = "INFO";

    private String cleaner = DEFAULT_LOGGING_LEVEL;
    private String engine = DEFAULT_LOGGING_LEVEL;
    private String interaction = DEFAULT_LOGGING_LEVEL;
    private String auditing = DEFAULT_LOGGING_LEVEL;
    private String context = DEFAULT_LOGGING_LEVEL;
    private String store = DEFAULT_LOGGING_LEVEL;
    private String root = DEFAULT_LOGGING_LEVEL;

    /**
     * A new bean has all seven levels at INFO until setters change them.
     */
    public LoggingBean() {
    }

    public String getCleaner() {
        return cleaner;
    }

    /**
     * This setter and the ones below store any value as given, including null or a name that is
     * not a real level.
     */
    public void setCleaner(String cleaner) {
        this.cleaner = cleaner;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getInteraction() {
        return interaction;
    }

    public void setInteraction(String interaction) {
        this.interaction = interaction;
    }

    public String getAuditing() {
        return auditing;
    }

    public void setAuditing(String auditing) {
        this.auditing = auditing;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

}
