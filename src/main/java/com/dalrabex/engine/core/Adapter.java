/*
 * Bean that EngineConfigure starts after loading and stops before replacing or deleting it; false
 * from stop causes a retry.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;

public interface Adapter extends ConfigurationBean {
	
	void start() throws EngineError;
	
	boolean stop() throws EngineError;
	
}
