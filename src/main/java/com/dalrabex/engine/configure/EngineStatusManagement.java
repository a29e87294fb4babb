/*
 * Holds one process-wide engine status, RUNNING at class load, which other code reads through
 * status(). It exposes the status over REST, for reading and setting, to callers with ROLE_ENGINE.
 * Posting STOP also calls EngineStarter.shutdown, which wakes the thread blocked in
 * startupAndWait.
 */
package com.dalrabex.engine.configure;

import com.dalrabex.engine.EngineStarter;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class EngineStatusManagement {
	private static final Logger LOG = LoggerFactory.getLogger(EngineStatusManagement.class);
	
	public static enum Status {RUNNING, PAUSE, STOP}
	
	/**
	 * Static, so every controller instance and every status() caller sees the same value.
	 */
	private static final AtomicReference<Status> status = new AtomicReference<>();

	static {
		status.set(Status.RUNNING);
	}
	
	public EngineStatusManagement() {
		
	}
	
	public static Status status() {
		return status.get();
	}
	
	@Secured(value={"ROLE_ENGINE"})
    @RequestMapping(value="/rest/engine/status/{Status}", method=RequestMethod.POST)
    @ResponseBody
    public String setStatus(@PathVariable("Status") String s) {
		// Case is ignored, so "pause" selects PAUSE; a name not in Status makes valueOf throw
		// IllegalArgumentException and leaves the status as it was.
		s = s.toUpperCase();
		
		LOG.info("Changing setting status: {}", s);
		status.set(Status.valueOf(s));
		
		// Shutdown runs on every STOP post, including a repeat one.
		if (status.get() == Status.STOP) {
			LOG.info("Engine is shutting down.");
			EngineStarter.shutdown();
		}
		
		return status.get().name();
    }
	
	@Secured(value={"ROLE_ENGINE"})
    @RequestMapping(value="/rest/engine/status", method=RequestMethod.GET)
    @ResponseBody
    public String getStatus() {
		return status.get().name();
    }
	
}
