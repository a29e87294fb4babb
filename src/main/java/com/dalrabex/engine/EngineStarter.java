package com.dalrabex.engine;

import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.error.EngineError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineStarter {
	private static final Logger LOG = LoggerFactory.getLogger(EngineStarter.class);
	
	/**
	 * Monitor shared by startupAndWait and shutdown; both must lock it for wait/notifyAll to be
	 * legal.
	 */
	private static final Object lock = new Object();

	/**
	 * Set by shutdown under lock, so startupAndWait also returns when shutdown ran before its wait.
	 */
	private static boolean stopped;
	
	public static void startupAndWait() throws InterruptedException, EngineError {
		LOG.info("Starting Engine...");
		
		EngineService.startup();
		
		new EngineConfigureReloadTask().execute();
		
		LOG.info("Engine is started.");
		
		synchronized(lock) {
			// Blocks the starting thread until shutdown() has run; a wakeup before that waits again.
			while (!stopped)
				lock.wait();
		}
		
		LOG.info("Existing Engine...");
	}
	
	public static void shutdown() {
		EngineService.shutdown();
		
		synchronized(lock) {
			// Wakes every thread parked in startupAndWait, after the engine service has already
			// been shut down.
			stopped = true;
			lock.notifyAll();
		}
	}
	
}
