/*
 * Start and stop contract for services that EngineService runs.
 */
package com.dalrabex.engine.core.service;

import com.dalrabex.engine.error.EngineError;

public interface EmbeddedService {
    void start() throws EngineError;
    boolean stop() throws EngineError;
}
