/*
 * Base for message handlers bound to one context when they are constructed. doHandle rejects any
 * other context, then renames the current thread to show the handler and context id while it runs.
 * It hands the work to _doHandle and turns any exception other than EngineError into an
 * M_UnknownException EngineError, so callers only see EngineError. The thread name ends up marked
 * FINISHED whether the handler succeeded or failed.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageHandler implements MessageHandler {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractMessageHandler.class);
	
	private static final String STARTED ="STARTED";
	private static final String FINISHED ="FINISHED";
	/**
	 * For example, thread id 7, handler com.x.H and context "abc" give "[Thread
	 * #0007].[STARTED].[com.x.H] abc"; %5s pads shorter states but never cuts longer ones.
	 */
	private static final String Formatter = "[Thread #%04d].[%5s].[%s] %s";
	
	private final MessageHandlerContext ctx;
	
	public AbstractMessageHandler(MessageHandlerContext ctx) {
		this.ctx = ctx;
	}
	
	@Override
	public final void doHandle(MessageHandlerContext ctx) throws EngineError {
		// Compares by identity, so an equal but distinct context is still rejected.
		if (ctx != this.ctx) {
			throw new EngineError(EngineErrorCode.M_ProcessingOtherMessage);
		} 
		
		Thread.currentThread().setName(String.format(Formatter, Thread.currentThread().getId(), STARTED, this.getClass().getCanonicalName(), ctx.id()));
		
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, this.getClass().getCanonicalName() + " Started.");
		}
		
		try {
			_doHandle(ctx);
		} catch (EngineError ex) {
			MessageLogger.error(ctx, "Failed to run _doHandle, module: [" + this.name() + "]", ex);
			throw ex;
		} catch (Exception ex) {
			LOG.error("[{}]Failed to run _doHandle, module: [{}]", ctx.id(), this.name(), ex);
			EngineError error = new EngineError(EngineErrorCode.M_UnknownException, "Unknown issue.", ex);
			
			MessageLogger.error(ctx, "Failed to run _doHandle, module: [" + this.name() + "]", error);
			
			throw error;
		} finally {
			
			try {
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, this.getClass().getCanonicalName() + " Finished.");
				}
			} finally {
				// Runs in an inner finally, so the rename happens even if debug logging throws;
				// the thread's earlier name is not put back.
				Thread.currentThread().setName(String.format(Formatter, Thread.currentThread().getId(), FINISHED, this.getClass().getCanonicalName(), ctx.id()));
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("Changed thread name to FINISHED. Handler[" + this.name() + "], Context: [" + ctx.id() + "]");
				}
			}
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Handler [" + this.name() + "] doHandle [" + ctx.id() + "] finished.");
		}
	}
	
	protected abstract void _doHandle(MessageHandlerContext ctx) throws EngineError ;
}
