/*
 * Polls the setting repository for rows changed since the previous run and applies each one to
 * EngineConfigure. Deleted rows are unloaded and then removed from the repository; all other rows
 * are loaded or reloaded. The repository arrives through Spring into a static field, so instances
 * created with new share it, but execute needs that injection to have happened first.
 */
package com.dalrabex.engine.configure;

import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;
import com.dalrabex.interaction.repository.setting.SettingBeanSpecifications;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EngineConfigureReloadTask extends ScheduledTask {
	private static final Logger LOG = LoggerFactory.getLogger(EngineConfigureReloadTask.class);
	
	private static final AtomicLong modified = new AtomicLong();
	/**
	 * Static so that instances created outside Spring use the repository injected into the
	 * Spring-managed one.
	 */
	private static SettingBeanRepository repository;

	@Autowired
	public void setRepository(SettingBeanRepository repository) {
		LOG.info("Set SettingBeanRepository to EngineConfigureReloadTask.");
		EngineConfigureReloadTask.repository = repository;
	}
	

	public EngineConfigureReloadTask() {
		
	}
	
	@Override
	public void execute() throws EngineError {
		if (LOG.isDebugEnabled()) {
			LOG.debug("EngineConfigureReloadTask is executing...");
		}
		
		// getAndSet stores the current time and returns the previous run's time as the query
		// bound; the first run passes 0.
		List<SettingBean> updatedBeans = repository.findAll(SettingBeanSpecifications.updatedBeans(modified.getAndSet(System.currentTimeMillis())));
		
		if (updatedBeans != null && updatedBeans.size() > 0) {
			
			updatedBeans.forEach(s -> {
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("Loading bean, {}", s.toString());
				}
				
				// Each row is handled on its own; a failed load is logged, and the loop goes on
				// with the next row.
				if (s.isDeleted()) {
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Delete bean, {}", s.toString());
					}
					
					EngineConfigure.delete(s);
					
					// The row is removed from the repository only after its bean has been
					// unloaded.
					repository.delete(s);
				} else {
					try {
						EngineConfigure.load(s);
					} catch (EngineError ex) {
						LOG.error("Failed to load bean.", ex.code().toString(), ex);
					}
				}
			});
		}
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}
}
