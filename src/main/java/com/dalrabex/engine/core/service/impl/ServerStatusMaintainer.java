/*
 * Keeps server statuses in a static in-memory map and periodically writes them to the ServerStatus
 * repository. The map is seeded from the repository when Spring injects it, and updateServerStatus
 * changes only names seeded then. execute(), run as a ScheduledTask, copies each in-memory status
 * and time onto its stored record and saves all records, but holds a stored negative status for
 * period milliseconds after memory shows recovery.
 */
package com.dalrabex.engine.core.service.impl;

import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.interaction.repository.setting.ServerStatus;
import com.dalrabex.interaction.repository.setting.ServerStatusRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("settingSeed")
public class ServerStatusMaintainer extends ScheduledTask {

	private static final Logger LOG = LoggerFactory
			.getLogger(ServerStatusMaintainer.class);
	
	/**
	 * Static so that the static status methods and execute() share the injected repository.
	 */
	private static ServerStatusRepository repository;
	
	@Autowired
	public void setRepository(ServerStatusRepository repository)
	{
		LOG.info("Setting ServerStatusRepository, {}",repository);
		ServerStatusMaintainer.repository = repository;
		
		// Seeding happens only here, so the map holds just the names present at injection.
		Iterable<ServerStatus> serverStatuses = repository.findAll();
		serverStatuses.forEach((ServerStatus serverStatus) -> {
			LOG.info("ServerStatus[name: {}, status: {}, updateTime: {}]",serverStatus.getName(),serverStatus.getStatus(),serverStatus.getUpdatetime());
			ServerStatuses.put(serverStatus.getName(), serverStatus);
		});
	}

	private static final Map<String, ServerStatus> ServerStatuses = new ConcurrentHashMap<String, ServerStatus>();

	/**
	 * Hold time in milliseconds, compared with currentTimeMillis and logged divided by 1000 as
	 * seconds.
	 */
	private long period;

	public long getPeriod() 
	{
		return period;
	}

	public void setPeriod(long value) 
	{
		this.period = value;
	}

	@Override
	public void execute() throws EngineError 
	{
		if (LOG.isDebugEnabled())
			LOG.debug("Executing ServerStatusMaintainer...");
		
		Iterable<ServerStatus> serverStatuses = repository.findAll();
		serverStatuses.forEach((ServerStatus serverStatus) -> {
			ServerStatus _serverStatus = ServerStatuses.get(serverStatus.getName());
			// A record added after startup has no in-memory status, so it is saved back unchanged.
			if (_serverStatus == null)
				return;
			
			// Example: period 60000 and a stored negative status written at time T. If memory
			// shows recovery at T+30000, the stored red value is kept; at T+61000, the recovered
			// value and its time are copied.
			if ((serverStatus.getStatus() < 0) && (_serverStatus.getStatus()>=0)) {
				if (serverStatus.getUpdatetime() + this.period < System.currentTimeMillis()) {
					serverStatus.setStatus(_serverStatus.getStatus());
					serverStatus.setUpdatetime(_serverStatus.getUpdatetime());
				} else
					LOG.warn("ServerStatus[{}] is recovered({}), but keep the RED alert for {} seconds.",_serverStatus.getName(),_serverStatus.getStatus(),this.period/1000);
			} else {
				// Otherwise memory wins, including a new negative status over a stored
				// non-negative one.
				serverStatus.setStatus(_serverStatus.getStatus());
				serverStatus.setUpdatetime(_serverStatus.getUpdatetime());
			}
			
			if (LOG.isDebugEnabled())
				LOG.debug(
					"ServerStatus[{}], status : [{}]", 
						serverStatus.getName(),
						serverStatus.getStatus()
				);
		});
		
		// Saves every record found, including the ones left unchanged.
		repository.save(serverStatuses);
	}

	@Override
	public boolean isRunning() 
	{
		return true;
	}

	public static Iterable<ServerStatus> status() 
	{
		return ServerStatuses.values();
	}

	public static ServerStatus status(String name) 
	{
		return ServerStatuses.get(name);
	}

	public static void updateServerStatus(String name,
			Integer status) 
	{
		if (LOG.isDebugEnabled())
			LOG.debug("Updating ServerStatus [{}], status: [{}]", name, status);
		// An unknown name is only logged; no entry is created for it.
		if (ServerStatuses.containsKey(name)) 
		{
			ServerStatus _serverStatus = ServerStatuses.get(name);
			_serverStatus.setStatus(status);
			_serverStatus.setUpdatetime(System.currentTimeMillis());
			// The status was already changed in place on the mapped object; this put stores the
			// same instance again.
			ServerStatuses.put(name, _serverStatus);
		} else
			LOG.warn(
				"ServerStatus[{}] is unknown, please contact your administrator. status : {}.",
					name,
					status
			);
	}
	
	@Override 
	public String toString() 
	{
		return new StringBuilder(getClass().getName())
				.append("{ period: ").append(period)
				.append("}")
				.toString();
	}
}
