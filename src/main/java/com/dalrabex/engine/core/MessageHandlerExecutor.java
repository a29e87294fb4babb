/*
 * Fixed-size thread pool for engine tasks, set up through setters and built by initialize.
 * initialize must run before submit, isOverload or shutdown, which all use the pool it creates.
 * Pool size, queue size and rejection handler take effect only at initialize, while thread group,
 * prefix, priority and daemon are read each time a thread is made. Tasks that find every thread
 * busy wait in a bounded queue, and the rejection handler runs once that queue is full. isOverload
 * reports when queued tasks reach the threshold.
 */
package com.dalrabex.engine.core;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandlerExecutor {
	private static final Logger LOG = LoggerFactory.getLogger(MessageHandlerExecutor.class);

	private String name;

	private int poolSize = 10;
	private int queueSize = 100;
	/**
	 * The default handler throws, so with defaults the caller of submit gets a
	 * RejectedExecutionException when 10 tasks are running and 100 are queued.
	 */
	private RejectedExecutionHandler handler = (Runnable r, ThreadPoolExecutor e) -> {
		throw new RejectedExecutionException(
				"Task " + r.toString() + " rejected from " + e.toString());
	};
	/**
	 * Taken from whichever thread constructs the executor.
	 */
	private ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
	private String threadNamePrefix = "MessageHandleExecutor-Thread-";
	private int threadPriority = Thread.NORM_PRIORITY;
	private boolean daemon = false;

	// overload threshold
	private int threshold = 10;	// default: 10

	/**
	 * Stays null until initialize, so calls before it throw NullPointerException.
	 */
	private ThreadPoolExecutor TPE = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public RejectedExecutionHandler getHandler() {
		return handler;
	}

	@SuppressWarnings("unchecked")
	public void setHandler(String handlerClazz) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Loads the class by name through the context class loader and builds it with its public
		// no-arg constructor.
		Class<? extends RejectedExecutionHandler> clazz = (Class<? extends RejectedExecutionHandler>) Thread.currentThread().getContextClassLoader().loadClass(handlerClazz);
		this.handler = clazz.newInstance();
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public void setThreadGroup(ThreadGroup threadGroup) {
		this.threadGroup = threadGroup;
	}

	public String getThreadNamePrefix() {
		return threadNamePrefix;
	}

	public void setThreadNamePrefix(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public boolean isDaemon() {
		return daemon;
	}

	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void initialize() {
		if (LOG.isDebugEnabled()) {
			LOG.debug(
					"MessageHandleExecutor, poolSize: {}, queueSize: {}, threadGroup: {}, " +
							"handler: {}, threadNamePrefix: {}, threadPriority: {}, daemon: {}",
					poolSize, queueSize, threadGroup.getName(), handler.getClass().getCanonicalName(),
					threadNamePrefix, threadPriority, daemon);
		}
		// Core and maximum sizes are both poolSize, so the pool never grows beyond it and the zero
		// keep-alive has no effect. ArrayBlockingQueue needs queueSize of at least 1.
		TPE =
				new ThreadPoolExecutor(
						poolSize, poolSize, 0L, TimeUnit.NANOSECONDS,
						new ArrayBlockingQueue<>(queueSize),
						new MessageHandleThreadFactory(this),
						handler);
	}

	public Future submit(EngineTask task) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Submitted EngineTask[{}]", task.getContext() == null ? task.getClass().toString() : task.getContext().id());
		}
		// The pool wraps the task in a FutureTask, so exceptions thrown by the task are kept in
		// the returned Future rather than raised on the pool thread.
		return TPE.submit(task);
	}

	public void shutdown() {
		TPE.shutdown();
	}

	public boolean isOverload() {
		// A negative threshold turns the check off. Otherwise the comparison is >=, so with
		// threshold 10 and 10 queued tasks it reports overload, and a threshold of 0 always
		// reports overload.
		if (threshold < 0) {
			return false;
		}
		if (TPE.getQueue().size() >= threshold) {
			LOG.warn("MessageHandlerExecutor[{}] is overload. ThreadPool: [{}]",
					name, TPE.toString());
			return true;
		}
		return false;
	}

	private static final class MessageHandleThreadFactory implements ThreadFactory {
		/**
		 * Static, so all executors share one counter; incrementAndGet starting from 1 makes the
		 * first thread name end in 2.
		 */
		private static final AtomicLong threadCounter = new AtomicLong(1);
		private final MessageHandlerExecutor executor;

		public MessageHandleThreadFactory(MessageHandlerExecutor executor) {
			this.executor = executor;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread =
					new Thread(executor.getThreadGroup(), r, executor.getThreadNamePrefix() + threadCounter.incrementAndGet());
			thread.setPriority(executor.getThreadPriority());
			thread.setDaemon(executor.isDaemon());
			return thread;
		}

	}
}
