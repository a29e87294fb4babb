/*
 * Header key strings, all prefixed "Context.", for a context's exception, its reschedule marker
 * and its reschedule initializer.
 */
package com.dalrabex.engine.core;

public class EngineConstant  {
	/**
	 * header key: Context.Exception
	 */
	public static final String H_Exception                   = "Context.Exception";
	public static final String H_Rescheduled                  = "Context.Rescheduled";
	public static final String H_RescheduleContextInitializer = "Context.RescheduleContextInitializer";
}
