/*
 * Static helpers that log message events to the logger named by Logging.LoggerContext. Each line
 * holds the context id left-aligned in 20 characters, a code right-aligned in 7 and the text.
 * debug, info and plain warn use M_OK as the code. The error forms and warn with an error use the
 * error's code and pass the error along, so its stack trace is logged.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.logging.Logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageLogger {
    private static final Logger LOG = LoggerFactory.getLogger(Logging.LoggerContext);

    /**
     * Widths are minimums only, so an id longer than 20 characters is printed in full.
     */
    private static final String Format = "[%-20s] [%7s] [%s]";

    private MessageLogger() {
    }

    public static void debug(MessageHandlerContext context, String message) {
        LOG.debug(String.format(Format, context.id(), EngineErrorCode.M_OK, message));
    }

    public static void info(MessageHandlerContext context, String message) {
        LOG.info(String.format(Format, context.id(), EngineErrorCode.M_OK, message));
    }

    /**
     * The logged text is the error's own message.
     */
    public static void error(MessageHandlerContext context, EngineError error) {
        LOG.error(String.format(Format, context.id(), error.code().getCode(), error.getMessage()), error);
    }

    public static void error(MessageHandlerContext context, String message, EngineError error) {
        LOG.error(String.format(Format, context.id(), error.code().getCode(), message), error);
    }

    public static void warn(MessageHandlerContext context, String message) {
        LOG.warn(String.format(Format, context.id(), EngineErrorCode.M_OK, message));
    }

    public static void warn(MessageHandlerContext context, String message, EngineError error) {
        LOG.warn(String.format(Format, context.id(), error.code().getCode(), message), error);
    }

    /**
     * Lets callers skip building debug text when debug logging is off.
     */
    public static boolean isDebugEnabled() {
        return LOG.isDebugEnabled();
    }
}
