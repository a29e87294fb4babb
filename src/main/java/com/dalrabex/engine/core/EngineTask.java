/*
 * Base for pool tasks that renames the running thread around its work. The final run method sets a
 * STARTED name with the thread id, the context id and toString, calls wrappedRun, and in finally
 * sets a FINISHED name. Subclasses put their work in wrappedRun.
 */
package com.dalrabex.engine.core;

public abstract class EngineTask implements Runnable {

	protected final MessageHandlerContext ctx;

	public MessageHandlerContext getContext() {
		return this.ctx;
	}

	public EngineTask(MessageHandlerContext ctx) {
		this.ctx = ctx;
	}

	private static final String STARTED	= "STARTED";
	private static final String FINISHED = "FINISHED";
	private static final String Formatter = "[Thread #%04d].[%5s].[%s] %s";

	@Override
	public final void run() {
		String uniqueId = null;
		try {
			// Uses the task's hash code when there is no context, and "-" when id() throws, so
			// naming never stops the work.
			uniqueId = ctx == null ? Integer.toString(hashCode()) : ctx.id();
		} catch (Exception ex) {
			uniqueId = "-";
		}
		try {
			// Set thread name for current incoming message.
			Thread.currentThread().setName(String.format(Formatter, Thread.currentThread().getId(),
					STARTED, uniqueId, this.toString()));
			wrappedRun();
		} finally {
			Thread.currentThread().setName(String.format(Formatter, Thread.currentThread().getId(),
					FINISHED, uniqueId, this.toString()));
		}
	}

	protected abstract void wrappedRun();
}
