package com.dalrabex.engine.configure;

import com.dalrabex.engine.core.ConfigurationBean;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;

/**
 * Registers a bean in EngineConfigure the way a stored setting does (URL-encoded JSON).
 */
public class EngineConfigureTestSupport {
    public static void load(String key, ConfigurationBean bean) throws Exception {
        // A plain ObjectMapper serializes the bean, so only what Jackson writes by default reaches
        // the setting.
        load(key, bean.getClass(), new ObjectMapper().writeValueAsString(bean));
    }

    /** Registers a setting saved as its class and JSON (beans such as producers don't serialize back to it). */
    public static void load(String key, Class<? extends ConfigurationBean> clazz, String json) throws Exception {
        SettingBean setting = new SettingBean();
        setting.setKey(key);
        setting.setClazz(clazz.getName());
        // Stored the same way SettingSeed stores settings: JSON URL-encoded as UTF-8.
        setting.setSettings(URLEncoder.encode(json, "UTF-8"));
        EngineConfigure.load(setting);
    }
}
