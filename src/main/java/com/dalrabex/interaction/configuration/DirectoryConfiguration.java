/*
 * Holds the importing and exporting directory paths bound from properties under the "directory"
 * prefix, and logs each value as it is set; unknown keys are ignored and invalid binding fails
 * startup.
 */
package com.dalrabex.interaction.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "directory", ignoreUnknownFields = true, exceptionIfInvalid = true)
@Component
public class DirectoryConfiguration {
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryConfiguration.class);

    /**
     * Stored exactly as given, with no check that the directories exist.
     */
    private String importing, exporting;

    public String getImporting() {
        return importing;
    }

    public void setImporting(String importing) {
        LOG.info("directory.importing: {}", importing);
        this.importing = importing;
    }

    public String getExporting() {
        return exporting;
    }

    public void setExporting(String exporting) {
        LOG.info("directory.exporting: {}", exporting);
        this.exporting = exporting;
    }
}
