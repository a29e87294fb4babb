/*
 * State of one message passing through a handler chain: id, multi-value headers, content, status
 * with reason, direction, timestamp and added handlers. MessageHandlerTask calls fireHandle
 * repeatedly while the status is Processing, and save dumps the message to a file.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.util.MultiValueMap;

import java.nio.file.Path;

public interface MessageHandlerContext {

    String id();

    MultiValueMap headers();

    MessageContent content() throws EngineError;

    MessageStatus status();

    void status(MessageStatus status, String reason);

    MessageDirection direction();

    void direction(MessageDirection direction);

    void addLast(MessageHandler handler) throws EngineError;

    Path save(String name) throws EngineError;

    long timestamp();

    MessageHandlerContext fireHandle() throws EngineError;

    void setMessageStatusHandler(MessageStatusHandler statusHandler);
}
