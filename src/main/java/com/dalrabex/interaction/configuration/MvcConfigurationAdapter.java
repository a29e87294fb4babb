/*
 * Maps three URL patterns to filesystem locations from StaticResourcesConfiguration, whose setters
 * have already turned the configured paths into file URIs.
 */
package com.dalrabex.interaction.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Component
@Configuration
public class MvcConfigurationAdapter extends WebMvcConfigurerAdapter {

    @Autowired private StaticResourcesConfiguration configuration;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        super.addResourceHandlers(registry);

        registry.addResourceHandler("/anonymous/**").addResourceLocations(configuration.getAnonymous());

        registry.addResourceHandler("/anonymous/libs/**").addResourceLocations(configuration.getLibs());

        registry.addResourceHandler("/static/**").addResourceLocations(configuration.getPermission());
    }
}
