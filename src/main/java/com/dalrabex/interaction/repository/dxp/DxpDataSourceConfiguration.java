package com.dalrabex.interaction.repository.dxp;

import com.dalrabex.interaction.repository.DataSourceConnection;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds datasource.dxp.*, the connection of the dxp database.
 */
@ConfigurationProperties(prefix = "datasource.dxp", ignoreUnknownFields = true, exceptionIfInvalid = true)
@Component
public class DxpDataSourceConfiguration extends DataSourceConnection {
}
