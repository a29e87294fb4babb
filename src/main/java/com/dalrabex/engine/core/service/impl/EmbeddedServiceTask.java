/*
 * Base class for engine tasks that have no constructor argument; it passes null to EngineTask.
 */
package com.dalrabex.engine.core.service.impl;

import com.dalrabex.engine.core.EngineTask;

public abstract class EmbeddedServiceTask extends EngineTask {
	public EmbeddedServiceTask() {
		super(null);
	}
}
