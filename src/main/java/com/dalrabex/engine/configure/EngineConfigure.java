/*
 * Keeps the engine's live configuration beans in one static map keyed by setting key, each stored
 * with the setting row it was built from. The reload task in this package calls load and delete.
 * load stops any adapter already under that key, builds the new bean, stores it, then starts it if
 * it is an adapter or applies its levels if it is a logging bean. The get methods let other code
 * read one bean by id, or every bean of a given type.
 */
package com.dalrabex.engine.configure;

import com.dalrabex.engine.core.Adapter;
import com.dalrabex.engine.core.ConfigurationBean;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.logging.LoggingBean;
import com.dalrabex.engine.util.Pair;
import com.dalrabex.interaction.repository.setting.SettingBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineConfigure {
	private static final Logger LOG = LoggerFactory.getLogger(EngineConfigure.class);

	private static final Map<String, Pair<SettingBean, ConfigurationBean>> mappedBeans = new ConcurrentHashMap<>();
	
	@SuppressWarnings("unchecked")
	public static <T extends ConfigurationBean> T get(String beanId) {
		Pair<SettingBean, ConfigurationBean> beanP = mappedBeans.get(beanId);
		// The cast is unchecked, so asking for the wrong T fails with ClassCastException where the
		// caller uses the result, not here; an unknown id gives null.
		return beanP == null ? null : (T) beanP.getV();
	}
	
	public static <T extends ConfigurationBean> Map<String, T> get(Class<? extends T> beanClass) {
		
		// Fills a new HashMap on each call, so later loads do not change a map already returned;
		// it is empty when nothing matches.
		Map<String, T> beans = new HashMap<>();
		
		mappedBeans.forEach((id, beanP) -> {
			if (beanClass.isInstance(beanP.getV())) {
				beans.put(id, beanClass.cast(beanP.getV()));
			}
		});
		
		return beans;
	}
	
	
	
	static void load(SettingBean setting) throws EngineError {
		LOG.info("Loading bean, {}", setting.toString());
		
		// The old adapter is stopped before the new bean is built, so if loadBean throws, that
		// adapter stays stopped and its old entry stays in the map.
		if (mappedBeans.containsKey(setting.getKey())) {
			Pair<SettingBean, ConfigurationBean> beanP = mappedBeans.get(setting.getKey());
			if (beanP.getV() instanceof Adapter) {
				EngineConfigureHelper.stopAdapter(setting.getKey(), (Adapter)beanP.getV());
			}
		}
		
		ConfigurationBean confBean = EngineConfigureHelper.loadBean(setting);
		
		mappedBeans.put(setting.getKey(), new Pair<SettingBean, ConfigurationBean>(setting, confBean));
		
		Pair<SettingBean, ConfigurationBean> beanP = mappedBeans.get(setting.getKey());
		
		if (beanP.getV() instanceof Adapter) {
			EngineConfigureHelper.startAdapter(setting.getKey(), (Adapter)beanP.getV());
		}
		
		// A bean that is both an Adapter and a LoggingBean goes through both branches.
		if (beanP.getV() instanceof LoggingBean) {
			EngineConfigureHelper.changeLoggingLevel(setting.getKey(), (LoggingBean) beanP.getV());
		}
	}
	
	/**
	 * An unknown key does nothing; only adapters are stopped, and other beans are simply dropped
	 * from the map.
	 */
	static void delete(SettingBean setting) {
		LOG.info("Deleting bean, {}", setting.toString());
		
		if (mappedBeans.containsKey(setting.getKey())) {
			
			Pair<SettingBean, ConfigurationBean> beanP = mappedBeans.get(setting.getKey());
			if (beanP.getV() instanceof Adapter) {
				EngineConfigureHelper.stopAdapter(setting.getKey(), (Adapter)beanP.getV());
			}
			
			mappedBeans.remove(setting.getKey());
		}
	}

	
}
