/*
 * Static registry that builds the engine's processors, embedded services and context initializers
 * from processor.json, services.json and initializer.json on the system class path, then starts
 * them. startup loads all three maps before it initializes any processor or starts any service,
 * and any load failure becomes an E_Configuration EngineError. Other engine code then looks up
 * processors and initializers by name. shutdown stops the services first and the processors after
 * them.
 */
package com.dalrabex.engine.core.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.EngineTask;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerContextInitializerBean;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineService {
    private static final Logger LOG = LoggerFactory.getLogger(EngineService.class);

    /**
     * Keyed by the name each processor declares in processor.json; for duplicate names the later
     * entry wins.
     */
    private static final Map<String, MessageHandlerExecutor> processors = new ConcurrentHashMap<>();
    private static final Map<String, EmbeddedService> embeddedservices = new ConcurrentHashMap<>();
    private static final Map<String, MessageHandlerContextInitializer> contextInitializers = new ConcurrentHashMap<>();

    public static void startup() throws EngineError {
        ObjectMapper mapper = new ObjectMapper();
        JavaType processorType = mapper.getTypeFactory().constructCollectionType(ArrayList.class, MessageHandlerExecutor.class);
        try {
            LOG.info("Start Initializing of Processors.");
            // The file is read before clear, so if parsing throws, the processors from a previous
            // startup stay in place.
            List<MessageHandlerExecutor> _processors = mapper.readValue(ClassLoader.getSystemResourceAsStream("processor.json"), processorType);
            processors.clear();
            _processors.forEach(messageHandlerExecutor -> processors.put(messageHandlerExecutor.getName(), messageHandlerExecutor));
            // setName writes back the map key, which equals the name the entry was stored under.
            processors.forEach((name, processor) -> {
                processor.setName(name);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Processor, Name: {}, Pool Size: {}", name, processor.getPoolSize());
                }
            });
        } catch (IOException | RuntimeException ex) {
            LOG.error("Failed to load Processors configuration.", ex);
            throw new EngineError(EngineErrorCode.E_Configuration, "Failed to init Processors", ex);
        }
        JavaType servicesType = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, EmbeddedServiceBean.class);
        try {
            LOG.info("Start Initializing of Embedded Services.");
            // services.json maps a service name to a bean holding a class name, an enabled flag
            // and URL-encoded JSON settings.
            Map<String, EmbeddedServiceBean> _services = mapper.readValue(ClassLoader.getSystemResourceAsStream("services.json"), servicesType);
            // The map is cleared before the loop, so a failure partway through leaves only the
            // services built so far.
            embeddedservices.clear();
            for (Map.Entry<String, EmbeddedServiceBean> entry : _services.entrySet()) {
                EmbeddedServiceBean bean = entry.getValue();
                if (bean.isEnabled()) {
                    Class<? extends EmbeddedService> clazz = (Class<? extends EmbeddedService>) Thread.currentThread().getContextClassLoader().loadClass(bean.getClazz());
                    // Settings are URL-decoded as UTF-8 and then bound by Jackson to the loaded
                    // class, so that class must be deserializable from the decoded JSON. For
                    // example, %7B%7D decodes to {} and binds an instance from an empty JSON
                    // object.
                    embeddedservices.put(entry.getKey(), mapper.readValue(URLDecoder.decode(bean.getSettings(), "UTF-8"), clazz));
                } else {
                    LOG.warn("Embedded Service {} is disabled.", entry.getKey());
                }
            }
            if (LOG.isDebugEnabled()) {
                embeddedservices.keySet().forEach(name -> LOG.debug("Embedded Service, Name: {}", name));
            }
        } catch (IOException | ClassNotFoundException | RuntimeException ex) {
            LOG.error("!!!!!!!!!!!Failed to load Embedded Services configuration!!!!!!!!!!!!.", ex);
            throw new EngineError(EngineErrorCode.E_Configuration, "Failed to init Embedded Services", ex);
        }
        JavaType initializerType = mapper.getTypeFactory().constructMapType(HashMap.class, String.class, MessageHandlerContextInitializerBean.class);
        try {
            LOG.info("Start Initializing of MessageHandlerContextInitializer.");
            Map<String, MessageHandlerContextInitializerBean> _initializers = mapper.readValue(ClassLoader.getSystemResourceAsStream("initializer.json"), initializerType);
            contextInitializers.clear();
            for (Map.Entry<String, MessageHandlerContextInitializerBean> entry : _initializers.entrySet()) {
                MessageHandlerContextInitializerBean bean = entry.getValue();
                if (bean.isEnabled()) {
                    Class<? extends MessageHandlerContextInitializer> clazz = (Class<? extends MessageHandlerContextInitializer>) Thread.currentThread().getContextClassLoader().loadClass(bean.getClazz());
                    // The instance is built with the no-argument constructor and then configured
                    // from the bean, so the class needs an accessible no-argument constructor.
                    MessageHandlerContextInitializer initializer = clazz.newInstance();
                    initializer.setProcessor(bean.getProcessor());
                    initializer.setMessageHandlerChain(bean.getHandlers());
                    initializer.setDirection(bean.getDirection());
                    initializer.setRescheduleContextInitializer(bean.getRescheduleContextInitializer());
                    contextInitializers.put(entry.getKey(), initializer);
                } else {
                    LOG.warn("MessageHandlerContextInitializer {} is disabled.", entry.getKey());
                }
            }
            if (LOG.isDebugEnabled()) {
                contextInitializers.keySet().forEach(name -> LOG.debug("MessageHandlerContextInitializer, Name: {}", name));
            }
        } catch (Exception ex) {
            LOG.error("!!!!!!!!!!!Failed to load MessageHandlerContextInitializer configuration!!!!!!!!!!!!.", ex);
            throw new EngineError(EngineErrorCode.E_Configuration, "Failed to init MessageHandlerContextInitializer", ex);
        }

        // Runs only after all three maps have loaded, so a configuration error leaves no processor
        // initialized by this call. Each processor is initialized and then given a task that only
        // logs that it is running.
        processors.forEach((name, processor) -> {
            LOG.info("Initializing Processor {}", name);
            processor.initialize();
            processor.submit(new ProcessorMessagePrinter(name));
        });
        // A service that fails to start is logged and skipped. startup still returns normally and
        // the service stays registered, so shutdown will still try to stop it.
        embeddedservices.forEach((name, service) -> {
            LOG.info("Initializing Embedded Service {}", name);
            try {
                service.start();
            } catch (EngineError ex) {
                LOG.error(ex.code().toString(), ex);
            }
        });
    }

    public static void shutdown() {
        // Each service gets up to ten stop attempts. A true result ends the loop, while false or
        // an EngineError leads to another try.
        embeddedservices.forEach((name, service) -> {
            LOG.info("Shutdown service {}", name);
            for (int i = 0; i < 10; i++) {
                try {
                    if (service.stop()) {
                        break;
                    }
                } catch (EngineError engineError) {
                    LOG.error("Cannot stop service. {}, {}", name, engineError.code().toString(), engineError);
                }
                LOG.info("Try to stop service [{}] again.", name);
            }
        });
        // Processors are shut down only after every service's stop loop has finished.
        processors.forEach((name, processor) -> {
            LOG.info("Shutdown processor {}", name);
            processor.shutdown();
        });
    }

    /**
     * Throws M_ProcessorNotFound for an unknown name instead of returning null.
     */
    public static MessageHandlerExecutor processor(String name) throws EngineError {
        if (processors.containsKey(name)) {
            return processors.get(name);
        } else {
            throw new EngineError(EngineErrorCode.M_ProcessorNotFound, "required processor " + name + " doesn't exist");
        }
    }

    /**
     * Follows the same rule as processor: an unknown name throws M_ContextInitializerNotFound.
     */
    public static MessageHandlerContextInitializer initializer(String contextInitializer) throws EngineError {
        if (contextInitializers.containsKey(contextInitializer)) {
            return contextInitializers.get(contextInitializer);
        } else {
            throw new EngineError(EngineErrorCode.M_ContextInitializerNotFound, "reqired contextInitializer " + contextInitializer + " doesn't exist");
        }
    }

    /**
     * Task with no message context whose run only logs the processor name.
     */
    private static final class ProcessorMessagePrinter extends EngineTask {
        private final String name;

        public ProcessorMessagePrinter(String name) {
            super(null);
            this.name = name;
        }

        @Override
        protected void wrappedRun() {
            LOG.info("Processor {} is running.", name);
        }

        @Override
        public String toString() {
            return this.getClass().getName() + ", name: " + name;
        }
    }


}
