/*
 * Resolves the engine's named loggers once, when the class is first loaded. The static block reads
 * each logger name from a system property, falling back to a default. It then fetches the matching
 * Logback loggers and logs their levels, but only when the bound SLF4J factory is a Logback
 * LoggerContext. Other code reads the public static fields, and each LOG_ field holds a logger
 * only when LogBack is true; otherwise all of them are null.
 */
package com.dalrabex.engine.logging;

import ch.qos.logback.classic.LoggerContext;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志（集中各项日志内容）
 */
public class Logging {

    private final static Logger LOG = LoggerFactory.getLogger(Logging.class);

    /**
     * Keeps the Logback context that the named loggers were taken from; it is null when another
     * backend is bound.
     */
    private static LoggerContext context;

    /**
     * Assigned once by the static block; true only when the factory turned out to be a Logback
     * LoggerContext.
     */
    public static boolean LogBack;

    /**
     * Logger names come from JVM system properties and are read once while the class loads; a
     * property that is not set gives the name run.sh passes for it.
     */
    public final static String LoggerCleaner;
    public final static String LoggerEngine;
    public final static String LoggerInteraction;
    public final static String LoggerAuditing;
    public final static String LoggerContext;
    public final static String LoggerStore;
    public final static String LoggerRoot;
    /**
     * 默认情况下引用属性文件中的日志处理
     */
    public static ch.qos.logback.classic.Logger LOG_Cleaner;
    public static ch.qos.logback.classic.Logger LOG_Engine;
    public static ch.qos.logback.classic.Logger LOG_Interaction;
    public static ch.qos.logback.classic.Logger LOG_Auditing;
    public static ch.qos.logback.classic.Logger LOG_Context;
    public static ch.qos.logback.classic.Logger LOG_Store;
    public static ch.qos.logback.classic.Logger LOG_Root;

    static {
        LOG.info("Going to get Logback properties.");

        // Each property name equals its field name. For example, -DLoggerStore=mystore makes
        // LoggerStore equal mystore, while without that flag it is store.
        LoggerCleaner = System.getProperty("LoggerCleaner", "cleaner");
        LoggerEngine = System.getProperty("LoggerEngine", "com.dalrabex.engine");
        LoggerInteraction = System.getProperty("LoggerInteraction", "com.dalrabex.interaction");
        LoggerAuditing = System.getProperty("LoggerAuditing", "auditing");
        LoggerContext = System.getProperty("LoggerContext", "context");
        LoggerStore = System.getProperty("LoggerStore", "store");
        // ROOT is the name Logback gives its root logger, so by default LOG_Root is the root
        // logger itself.
        LoggerRoot = System.getProperty("LoggerRoot", "ROOT");

        LOG.info("LoggerCleaner: {}", LoggerCleaner);
        LOG.info("LoggerEngine: {}", LoggerEngine);
        LOG.info("LoggerInteraction: {}", LoggerInteraction);
        LOG.info("LoggerAuditing: {}", LoggerAuditing);
        LOG.info("LoggerContext: {}", LoggerContext);
        LOG.info("LoggerStore: {}", LoggerStore);
        LOG.info("LoggerRoot: {}", LoggerRoot);

        ILoggerFactory factory = LoggerFactory.getILoggerFactory();

        // The factory type is checked rather than assumed, because SLF4J may be bound to another
        // backend; the cast below runs only inside this branch.
        if (factory instanceof LoggerContext) {
            context = (LoggerContext) factory;

            // LoggerContext.getLogger creates a logger when none exists by that name, so an
            // unexpected property value gives a new logger that inherits from its parent instead
            // of failing.
            LOG_Cleaner = context.getLogger(LoggerCleaner);
            LOG_Engine = context.getLogger(LoggerEngine);
            LOG_Interaction = context.getLogger(LoggerInteraction);
            LOG_Auditing = context.getLogger(LoggerAuditing);
            LOG_Context = context.getLogger(LoggerContext);
            LOG_Store = context.getLogger(LoggerStore);
            LOG_Root = context.getLogger(LoggerRoot);

            // getLevel reports only a level assigned directly to that logger, so a logger that
            // inherits its level logs null here.
            LOG.info("LoggerCleaner logging level: {}", LOG_Cleaner.getLevel());
            LOG.info("LoggerEngine logging level: {}", LOG_Engine.getLevel());
            LOG.info("LoggerInteraction logging level: {}", LOG_Interaction.getLevel());
            LOG.info("LoggerAuditing logging level: {}", LOG_Auditing.getLevel());
            LOG.info("LoggerContext logging level: {}", LOG_Context.getLevel());
            LOG.info("LoggerStore logging level: {}", LOG_Store.getLevel());
            LOG.info("LoggerRoot logging level: {}", LOG_Root.getLevel());

            LogBack = true;
        } else {
            // Every LOG_ field is set to null on this path, so reading one without first checking
            // LogBack leads to a NullPointerException.
            context = null;

            LOG_Cleaner = null;
            LOG_Engine = null;
            LOG_Interaction = null;
            LOG_Auditing = null;
            LOG_Context = null;
            LOG_Store = null;
            LOG_Root = null;

            LogBack = false;
        }

        LOG.info("Loaded Logback properties.");
    }
}
