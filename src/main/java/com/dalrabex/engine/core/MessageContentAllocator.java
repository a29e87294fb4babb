/*
 * Chooses the content factory once, in a static initializer, from the configured buffer allocation
 * type. "memory" gives an allocator that builds an InMemoryMessageContent on each call; any other
 * value logs an error and leaves DEFAULT null. Callers get content through DEFAULT.allocate().
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageContentAllocator {
	private static final Logger LOG = LoggerFactory.getLogger(MessageContentAllocator.class);

	public abstract MessageContent allocate() throws EngineError;

	static {
		MessageContentAllocator allocator = null;

		switch (Environment.ENGINE_BUF_ALLOC_TYPE) {
		case "memory":
			allocator = new MessageContentAllocator() {
				@Override
				public MessageContent allocate() throws EngineError {
					try {
						return new InMemoryMessageContent();
					} catch (Error err) {
						throw new EngineError(EngineErrorCode.M_IOError, "Failed to allocate memory.", err);
					}
				}

			};
			break;
		default:
			LOG.error("!ERROR");

		}
		DEFAULT = allocator;
	}

	public static final MessageContentAllocator DEFAULT;
}
