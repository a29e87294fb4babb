/*
 * Does the per-bean work that EngineConfigure hands off: building a bean from a setting row,
 * starting and stopping adapters, and applying logging levels. loadBean loads the named class and
 * maps the row's URL-encoded JSON onto it with a shared Jackson mapper. It is the only method here
 * that reports failure to its caller. Start failures are only logged, and stop is retried and then
 * given up on quietly, so a reload goes on even when an adapter misbehaves.
 */
package com.dalrabex.engine.configure;

import ch.qos.logback.classic.Level;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.Adapter;
import com.dalrabex.engine.core.ConfigurationBean;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.logging.Logging;
import com.dalrabex.engine.logging.LoggingBean;
import com.dalrabex.interaction.repository.setting.SettingBean;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineConfigureHelper {
	private static final Logger LOG = LoggerFactory.getLogger(EngineConfigureHelper.class);
	
	private static final ObjectMapper mapper = new ObjectMapper();
	
	public static void stopAdapter(String id, Adapter adapter) {
		LOG.info("Stopping adapter {}, bean {}.", id, adapter.getClass().getCanonicalName());
		
		boolean stop = false;
		// Allows up to ten attempts and ends early once stop() returns true; an EngineError counts
		// as a failed attempt. After ten failures it returns without signalling, and the logged
		// attempt count starts at 0.
		for (int i = 0 ;i <10 && !stop; i++) {
			try {
				stop = adapter.stop();
			} catch (EngineError ex) {
				LOG.error("Cannot stop adapter {}, {}", id, ex.code().toString(), ex);
			}
			if (!stop) {
				LOG.info("Try to stop Adapter {} again, {} times", id, i);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static ConfigurationBean loadBean(SettingBean setting) throws EngineError {
		
		Class<? extends ConfigurationBean> clazz = null;
		try {
			// The class name is resolved with the current thread's context class loader; a name it
			// cannot find becomes an E_Configuration error.
			clazz = (Class<? extends ConfigurationBean>) Thread.currentThread().getContextClassLoader().loadClass(setting.getClazz());
		} catch (ClassNotFoundException ex) {
			LOG.error("Failed to load class [" + setting.getClazz() + "].", ex);
			throw new EngineError(EngineErrorCode.E_Configuration, "Failed to load class [" + setting.getClazz() + "].", ex);
		}
		
		
		try {
			// The settings text is URL-decoded as UTF-8 before JSON mapping; any failure here, in
			// decoding or in mapping, is wrapped as E_Configuration with the key, class and raw
			// settings.
			return mapper.readValue(URLDecoder.decode(setting.getSettings(), "UTF-8"), clazz);
		} catch (Exception ex) {
			LOG.error("Failed to load bean {} [ class {} ] with settings {}", setting.getKey(), setting.getClazz(), setting.getSettings(), ex);
			throw new EngineError(EngineErrorCode.E_Configuration, String.format("Failed to load bean %s [ class %s ] with settings %s", setting.getKey(), setting.getClazz(), setting.getSettings()), ex);
		}
	}
	
	public static void startAdapter(String id, Adapter adapter) {
		LOG.info("Starting adapter {}, bean {}", id, adapter.getClass().getCanonicalName());
		try {
			// A failed start is only logged, so the bean stays registered in EngineConfigure.
			adapter.start();
		} catch (EngineError error) {
			LOG.error("Failed to start Adapter {}, bean {}, error {}", id, adapter.getClass().getCanonicalName(), error.code().toString(), error);
		}
	}
	
	public static void changeLoggingLevel(String id, LoggingBean loggingSetting) {
		LOG.info("Trying to change logging level, {}", id);
		
		
		// Levels change only when Logging.LogBack is set. Logback's Level.toLevel returns the INFO
		// default for null or an unknown name, so a value such as "verbose" gives INFO.
		if (Logging.LogBack) {
			Logging.LOG_Auditing.setLevel(Level.toLevel(loggingSetting.getAuditing(), Level.INFO));
			Logging.LOG_Interaction.setLevel(Level.toLevel(loggingSetting.getInteraction(), Level.INFO));
			Logging.LOG_Engine.setLevel(Level.toLevel(loggingSetting.getEngine(), Level.INFO));
			Logging.LOG_Cleaner.setLevel(Level.toLevel(loggingSetting.getCleaner(), Level.INFO));
			Logging.LOG_Context.setLevel(Level.toLevel(loggingSetting.getContext(), Level.INFO));
			Logging.LOG_Store.setLevel(Level.toLevel(loggingSetting.getStore(), Level.INFO));
			Logging.LOG_Root.setLevel(Level.toLevel(loggingSetting.getRoot(), Level.INFO));
		} else {
			LOG.warn("Cannot change logging level, because Engine is not using logback logging framework.");
		}
	}
	
	
	
}
