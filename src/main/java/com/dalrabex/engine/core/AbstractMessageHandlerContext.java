/*
 * Carries the state of one message: headers, status, direction, timestamp, and a queue of handlers
 * waiting to run. Each fireHandle call runs only the head of the queue, so a caller drives the
 * chain by calling it again while the status is still a processing one. An empty queue ends the
 * chain as Processed, and a handler's EngineError ends it as Exception. Real status changes are
 * reported to an optional MessageStatusHandler.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.MultiValueMap;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class AbstractMessageHandlerContext implements MessageHandlerContext {
	
	private final MultiValueMap headers = new MultiValueMap();
	
	/**
	 * Pending handlers run first-in first-out in addLast order; processed is a stack, with the
	 * most recent handler first.
	 */
	private final Deque<MessageHandler> handlers = new ArrayDeque<MessageHandler>();
	
	private final Deque<MessageHandler> processed = new ArrayDeque<MessageHandler>();
	
	private MessageStatus status = MessageStatus.Processing;
	
	private MessageDirection direction = MessageDirection.Unknown;
	
	private long timestamp = System.currentTimeMillis();
	
	@Override
	public final MultiValueMap headers() {
		return headers;
	}
	
	public final void addLast(MessageHandler handler) throws EngineError {
		// ArrayDeque.offer throws NullPointerException for a null handler.
		handlers.offer(handler);
	}

	private MessageStatusHandler messageStatusHandler;
	
	@Override
	public final MessageStatus status() {
		return status;
	}
	
	@Override
	public void status(MessageStatus status, String module) {
		// The status handler is notified only on a real change, so the Processing set before each
		// handler is usually silent.
		if (status != this.status) {
			this.status = status;
			
			if (messageStatusHandler != null) {
				messageStatusHandler.handle(this, status, module);
			}
		}
	}
	
	public MessageDirection direction() {
		return direction;
	}
	
	public long timestamp() {
		return timestamp;
	}
	
	@Override
	public void direction(MessageDirection direction) {
		this.direction = direction;
	}
	
	public void setMessageStatusHandler(MessageStatusHandler messageStatusHandler) {
		this.messageStatusHandler = messageStatusHandler;
	}
	
	public final MessageHandlerContext fireHandle() throws EngineError {
		
		// Once the status is final, every further call throws M_FinalMessageStatus naming that
		// status.
		if (!MessageStatus.isProcessing(status)) {
			throw new EngineError(EngineErrorCode.M_FinalMessageStatus, status.name());
		}
		
		timestamp = System.currentTimeMillis();
		
		
		MessageHandler handler = handlers.pollFirst();
		
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(this, "Next handler: " + (handler == null ? "NULL" : handler.name()));
		}
		
		// An empty queue marks the message Processed, with "HandlerContainer" as the module.
		if (handler == null) {
			status(MessageStatus.Processed, "HandlerContainer");
			return this;
		} else {
			status(MessageStatus.Processing, handler.name());
		}
		
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(this, "Going to doHandle with [" + handler.name() + "]");
		}
		
		try {
			handler.doHandle(this);
			
			if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(this, "Handled by [" + handler.name() + "], status: [" + status() + "]");
			}
		} catch (EngineError ex) {
			MessageLogger.error(this, "Handler [" + handler.name() + "] doHandle failed.", ex);
			// An EngineError is stored under H_Exception and ends the chain as Exception;
			// fireHandle then returns normally instead of throwing, while other runtime exceptions
			// propagate.
			headers.put(EngineConstant.H_Exception, ex);
			
			status(MessageStatus.Exception, handler.name());
			
			return this;
		} finally {
			// Pushed on success and on failure alike.
			processed.push(handler);
		} 
		
		return this;
	}

}
