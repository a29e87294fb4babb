/*
 * Configurable factory for contexts: newContext builds one from the given ids, using processor,
 * direction, handler chain names and reschedule initializer name set as bean properties.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;

import java.util.List;

public interface MessageHandlerContextInitializer extends ConfigurationBean {

    MessageHandlerContext newContext(String... ids) throws EngineError;

    String getProcessor();

    void setProcessor(String processor);

    String getDirection();

    void setDirection(String direction);

    void setMessageHandlerChain(List<String> messageHandlerChain) throws Exception;

    String getRescheduleContextInitializer();

    void setRescheduleContextInitializer(String rescheduleContextInitializer);
}
