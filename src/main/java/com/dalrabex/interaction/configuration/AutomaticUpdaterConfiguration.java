/*
 * Spring Boot binds the updater.* properties into this component through its setters. Unknown keys
 * under the prefix are ignored, and a value that fails validation stops startup with an exception.
 */
package com.dalrabex.interaction.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Binds updater.uri, the update center, and updater.localDir, where patches are downloaded.
 */
@ConfigurationProperties(prefix = "updater", ignoreUnknownFields = true, exceptionIfInvalid = true)
@Component
public class AutomaticUpdaterConfiguration {
    /**
     * Both properties stay null when they are not configured; nothing here supplies a default.
     */
    private String uri;
    private String localDir;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }
}
