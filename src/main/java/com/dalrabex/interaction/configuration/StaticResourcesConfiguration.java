/*
 * Binds three static-resource locations from properties under static.resources. Any path that is
 * not an existing, readable directory is rejected when it is bound, which fails startup. Each
 * accepted path is stored as a file URI string, ready to use as a Spring resource location.
 */
package com.dalrabex.interaction.configuration;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@ConfigurationProperties(prefix = "static.resources", ignoreUnknownFields = true, exceptionIfInvalid = true)
@Component
public class StaticResourcesConfiguration {

    private String permission;
    private String anonymous;
    private String libs;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        // Paths.get accepts relative paths; toUri below resolves them against the working
        // directory into an absolute URI.
        Path path = Paths.get(permission);
        // NOFOLLOW_LINKS means a symbolic link is rejected here even if its target is a readable
        // directory.
        if (!(Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.isReadable(path)))
            throw new IllegalArgumentException("Location " + permission + " for static files is not accessible directory.");
        this.permission = path.toUri().toString();
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        // Uses the same checks and URI conversion as setPermission.
        Path path = Paths.get(anonymous);
        if (!(Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.isReadable(path)))
            throw new IllegalArgumentException("Location [" + anonymous + "] for anonymous files is not accessible directory.");
        this.anonymous = path.toUri().toString();
    }

    public String getLibs() {
        return libs;
    }

    public void setLibs(String libs) {
        // Uses the same checks and URI conversion as setPermission.
        Path path = Paths.get(libs);
        if (!(Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.isReadable(path)))
            throw new IllegalArgumentException("Location [" + libs + "] for libs files is not accessible directory.");
        this.libs = path.toUri().toString();
    }
}
