/*
 * Builds a new DefaultMessageHandlerContext for each message. It takes the caller's id or
 * generates one, lets the subclass prepare the context in initContext, then creates each
 * configured handler through its one-argument MessageHandlerContext constructor and queues them in
 * configured order. setMessageHandlerChain loads the handler classes, and only a chain loaded
 * before newContext ends up in the contexts.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.Environment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractMessageHandlerContextInitializer implements MessageHandlerContextInitializer {

	/**
	 * Static, so all initializers draw on one sequence.
	 */
	private static final AtomicLong id = new AtomicLong(0);
	
	private String processor;
	private String direction;
	private String rescheduleContextInitializer;
	
	private final List<Class<? extends MessageHandler>> handlers = new ArrayList<>();

	@Override
	public void setProcessor(String processor) {
		this.processor = processor;
	}

	@Override
	public String getProcessor() {
		return this.processor;
	}
	@Override
	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	@Override
	public String getDirection() {
		return this.direction;
	}

	@Override
	public String getRescheduleContextInitializer() {
		return rescheduleContextInitializer;
	}

	@Override
	public void setRescheduleContextInitializer(String rescheduleContextInitializer) {
		this.rescheduleContextInitializer = rescheduleContextInitializer;
	}
	
	
	
	@SuppressWarnings("unchecked")
	public void setMessageHandlerChain(List<String> handlerClazzs) throws Exception {
		for (String handlerClazz : handlerClazzs) {
			handlers.add((Class<? extends MessageHandler>)Thread.currentThread().getContextClassLoader().loadClass(handlerClazz));
		}
	}
	
	@Override
	public MessageHandlerContext newContext(String... contextId) throws EngineError {

		String cId = null;
		if (contextId.length == 1) {
			cId = contextId[0];
		} else if (contextId.length == 0) {
			long seq;
			// If the counter has wrapped past Long.MAX_VALUE to a negative value, it is reset to 0
			// and incremented again, so the next sequence is 1.
			while(true) {
				if ((seq = id.incrementAndGet()) >= 0) {
					break;
				} else {
					id.set(0);
				}
			}
			
			// For example, name "eng", start time "T", millis 1234 and seq 5 give
			// "eng@T@000001234@0005"; the padding widths are minimums, so longer values are not
			// cut.
			cId = String.format("%s@%s@%09d@%04d", Environment.ENGINE_NAME, Environment.ENGINE_START_TIME, System.currentTimeMillis(), seq);
		} else {
			// More than one id throws IllegalArgumentException, not EngineError.
			throw new IllegalArgumentException("Too many context ids. {" + Arrays.toString(contextId) + "}");
		}
		
		MessageHandlerContext ctx = new DefaultMessageHandlerContext(cId);
		
		// The subclass sees the context before any handler is queued.
		initContext(ctx);
		
		for (Class<? extends MessageHandler> handlerClazz : handlers) {
			try {
				Constructor<? extends MessageHandler> constructor = handlerClazz.getConstructor(MessageHandlerContext.class);
				MessageHandler handler = constructor.newInstance(ctx);
				
				ctx.addLast(handler);
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
				// Any reflection failure, including a constructor that throws, becomes
				// M_HandlerConstructorNotFound naming the class, and the partly built context is
				// dropped.
				throw new EngineError(EngineErrorCode.M_HandlerConstructorNotFound, handlerClazz.getCanonicalName(), ex);
			}
		}
		
		return ctx;
	}

	protected abstract void initContext(MessageHandlerContext ctx) throws EngineError;
}
