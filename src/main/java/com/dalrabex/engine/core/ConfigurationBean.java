/*
 * Marker for beans built from setting rows and held by EngineConfigure.
 */
package com.dalrabex.engine.core;

public interface ConfigurationBean {
	
}
