/*
 * Callback that receives a context along with a status and a message.
 */
package com.dalrabex.engine.core;

public interface MessageStatusHandler {

	void handle(MessageHandlerContext ctx, MessageStatus status, String message);
}
