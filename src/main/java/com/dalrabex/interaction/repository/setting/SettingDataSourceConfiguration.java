package com.dalrabex.interaction.repository.setting;

import com.dalrabex.interaction.repository.DataSourceConnection;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds datasource.setting.*, the connection of the setting database.
 */
@ConfigurationProperties(prefix = "datasource.setting", ignoreUnknownFields = true, exceptionIfInvalid = true)
@Component
public class SettingDataSourceConfiguration extends DataSourceConnection {
}
