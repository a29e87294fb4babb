/*
 * Runs engine ScheduledTask beans from a single cron-driven tick on a Spring
 * ThreadPoolTaskScheduler. start() builds the scheduler from poolSize and registers the tick with
 * cron, so both setters must be called first, and start() refuses a second call while a scheduler
 * exists. Each tick first checks the license and the engine status, then submits due tasks to
 * their processors and records the returned futures in runningTask under each bean key. stop()
 * waits for those futures before it cancels the tick and shuts the scheduler down.
 */
package com.dalrabex.engine.core.service.impl;

import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.configure.EngineStatusManagement;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.EmbeddedService;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.MultiValueMap;
import com.dalrabex.interaction.controller.license.LicenseBean;
import com.dalrabex.interaction.controller.license.LicenseValidator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class ScheduledTaskCoordinator implements EmbeddedService {

	private static final Logger LOG = LoggerFactory
			.getLogger(ScheduledTaskCoordinator.class);

	/**
	 * Non-null only between start() and stop(); start() uses this to detect a second start.
	 */
	private ThreadPoolTaskScheduler scheduler;

	private String cron;
	/**
	 * Handle of the cron tick, cancelled by stop().
	 */
	private ScheduledFuture futrue;
	private int poolSize;

	public String getCron() 
	{
		return cron;
	}

	public void setCron(String cron) 
	{
		this.cron = cron;
	}

	public void setPoolSize(int poolSize)
	{
		this.poolSize = poolSize;
	}

	public int getPoolSize() 
	{
		return poolSize;
	}

	/**
	 * Futures of submitted tasks, keyed by ScheduledTask bean name. Each tick reads them to
	 * enforce per-task concurrency, and stop() reads them to wait for completion.
	 */
	private final MultiValueMap runningTask = new MultiValueMap();

	@Override
	public void start() throws EngineError 
	{
		LOG.info("ScheduledTaskCoordinator is Starting...");
		if (scheduler != null)
			throw new EngineError(EngineErrorCode.E_ServerStart,
					"ScheduledTaskCoordinator is already running.");

		scheduler = new ThreadPoolTaskScheduler();

		// poolSize bounds the threads that run the cron tick itself; the tasks are submitted to
		// each processor's MessageHandlerExecutor.
		scheduler.setPoolSize(poolSize);
		scheduler.initialize();

		// Each firing of the cron expression runs this tick. The CronTrigger constructor rejects a
		// malformed cron string, so start() throws before it logs Running.
		futrue = scheduler.schedule(() -> {
			// Each license failure below (missing bean, empty content, unreadable content) reloads
			// the engine configuration and skips this tick, so a license applied later is picked
			// up on a following tick.
			LicenseBean license = (LicenseBean) EngineConfigure.get("setting.license.bean");
			if (license == null) { 
				LOG.error("Engine license is not set properly. NULL");
				try {
					new EngineConfigureReloadTask().execute();
				} catch (EngineError ex) {
					LOG.error("Reload EngineConfiguration Failed.",ex);
				}
				return;
			}
			if (license.getContent().length() == 0) {
				LOG.info("License is not applied yet. license content is empty.");
				try {
					new EngineConfigureReloadTask().execute();
				} catch (EngineError ex) {
					LOG.error("Reload EngineConfiguration Failed.",ex);
				}
				return;
			}			
			long expireDate = 0;
			try {
				expireDate = LicenseValidator.INSTANCE.getExpiredDate(license.getContent());
			}catch ( EngineError engineError) {
				LOG.error("[{}] Invalid license.",engineError.code().toString(),engineError);
				try {
					new EngineConfigureReloadTask().execute();
				} catch (EngineError ex) {
					LOG.error("Reload EngineConfiguration Failed.",ex);
				}
				return;	
			}	
			// An expired license also reloads the configuration and logs the expiry day, and no
			// task is submitted on this tick.
			if (expireDate < System.currentTimeMillis()) {
				try {
					new EngineConfigureReloadTask().execute();
				} catch (EngineError ex) {
					LOG.error("Reload EngineConfiguration Failed.",ex);
				}
				LOG.error("{}, Engine license is expired on {}. Please renew your license and contact your administrator.",
					EngineErrorCode.E_LicenseExpired,
					new SimpleDateFormat("yyyy-MM-dd").format(new Date(expireDate))
				);
			}else
			{
				// Tasks are submitted only while the engine reports RUNNING; any other state skips
				// the tick.
				if (EngineStatusManagement.status() != EngineStatusManagement.Status.RUNNING) 
				{
					if (LOG.isDebugEnabled())
						LOG.debug("Engine Status is not Running, Status : {}",
								EngineStatusManagement.status());
					return;
				}

			
				Map<String, ScheduledTask> beans = EngineConfigure
						.get(ScheduledTask.class);

				if (LOG.isDebugEnabled())
					LOG.debug("Scheduling task, found {} ScheduledTask",
							beans.size());
				beans.forEach((String key, ScheduledTask scheduledTask) -> {
					try {
						runningTask.cleanup();

						List<Future> _futures = runningTask.get(key);
						if (_futures != null) 
						{
							// Finished and cancelled futures are dropped first so only live runs
							// count. For example, with concurrency 2, one done future and one
							// running future leave 1 entry, so a new run may be submitted.
							_futures.removeIf((Future future) -> future
									.isCancelled() || future.isDone());

							if (_futures.size() >= scheduledTask
									.getConcurrency()) {
								if (LOG.isDebugEnabled())
									LOG.debug(
										"scheduledTask is submitted already, key: {}, bean: {}, future.size: {}, concurrency: {}",
											key,
											scheduledTask.toString(),
											_futures.size(),
											scheduledTask.getConcurrency());
								return;
							}
						}

						// A task is due when its next execution time is now or in the past; a
						// later time skips it until a following tick.
						Date date = scheduledTask.nextExecutionTime();

						if (LOG.isDebugEnabled())
							LOG.debug(
									"Schedule task, key: {}, bean: {}, date: {}",
									key, scheduledTask.toString(),
									date.toString());

						if (date.getTime() > System.currentTimeMillis())
							return;

						MessageHandlerExecutor _executor;
						try {
							// An unknown or failing processor name logs the error and skips only
							// this task.
							_executor = EngineService.processor(scheduledTask
									.getProcessor());
						} catch (EngineError ex1) {
							LOG.error(
									ex1.code().toString() + ", key: " + key
											+ ", bean: "
											+ scheduledTask.toString(), ex1);
							return;
						}
						// An overloaded executor gets nothing on this tick and no future is
						// recorded, so a still-due task is tried again on the next tick.
						if (!_executor.isOverload())
							runningTask.put(key, _executor
									.submit(scheduledTask));
					} catch (Exception ex1) {
						LOG.error(
								"Failed to run consumptionTask, id:{}, bean: {}",
								key, scheduledTask.toString(), ex1);
					}
				});
			}
		}, new CronTrigger(cron));
		LOG.info("ScheduledTaskCoordinator is Running...");
	}

	@Override
	public boolean stop() throws EngineError 
	{
		boolean stillRunning;
		// Rescans until every recorded future is done or cancelled; the cron tick is cancelled
		// only after this loop ends.
		do {
			stillRunning = false;
			Iterable<String> runningTaskNames = runningTask.all().keySet();
			for (String name : runningTaskNames) 
			{
				LOG.info("Checking status of tasks of name: [{}]", name);
				List<Future> _futures = runningTask.get(name);
				if ((_futures == null) || (_futures.size() <= 0))
					continue;

				for (Future future : _futures) {
					if (!future.isDone() && !future.isCancelled()) {
						LOG.info("Task [{}] is still running.", name);
						stillRunning = true;
					}
				}
			}
		}while (stillRunning);
		// cancel(false) lets a tick already in progress finish rather than interrupting it.
		if (futrue != null)
			futrue.cancel(false);

		if (scheduler != null)
			scheduler.shutdown();
		// Cleared so that a later start() builds a new scheduler.
		scheduler = null;

		return true;
	}
}
