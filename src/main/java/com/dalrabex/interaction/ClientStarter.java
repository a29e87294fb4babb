/*
 * Starts the Spring Boot application with the banner off and no datasource, JPA or
 * transaction-manager auto-configuration. It then hands the main thread to the engine until the
 * engine stops. When startupAndWait returns or throws, the Spring context is closed, so the web
 * side lives only as long as the engine.
 */
package com.dalrabex.interaction;

import com.dalrabex.engine.EngineStarter;
import com.dalrabex.engine.error.EngineError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Scanning all of com.dalrabex picks up components in both the engine and interaction packages.
 */
@ComponentScan(basePackages = "com.dalrabex")
@EnableAutoConfiguration(exclude = {DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@EnableTransactionManagement
public class ClientStarter {
    private static final Logger LOG = LoggerFactory.getLogger(ClientStarter.class);

    public static void main(String[] args) {
        SpringApplication springApplication = new SpringApplication(ClientStarter.class);
        springApplication.setBannerMode(Banner.Mode.OFF);
        ConfigurableApplicationContext context = springApplication.run(args);
        try {
            // This blocks the main thread until the engine stops; on either error below, shutdown
            // still proceeds.
            EngineStarter.startupAndWait();
        } catch (InterruptedException ex) {
            LOG.error("Failed to start Engine.", ex);
        } catch (EngineError ex) {
            LOG.error(ex.code().toString() + ", Failed to start Engine.", ex);
        }
        LOG.info("Engine is stopped. Going to stop Interaction.");
        LOG.info("Stopping Interaction.");
        // This closes the context and its web server, and runs exit code generators; the returned
        // exit code is ignored.
        SpringApplication.exit(context);
        LOG.info("Interaction is stopped.");
    }
}
