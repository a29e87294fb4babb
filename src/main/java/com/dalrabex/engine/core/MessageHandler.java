/*
 * One named step of a handler chain that acts on a context.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;

public interface MessageHandler {

    void doHandle(MessageHandlerContext context) throws EngineError;

    String name();

}
