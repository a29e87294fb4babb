/*
 * Drives the engine between pause and running through the /rest/engine/status endpoints as the
 * seeded admin account. It checks that a ScheduledTask run while paused skips its execute body and
 * that a run after resuming performs it. The @After call switches back to running, so that later
 * tests sharing the Spring context are not left paused when a case fails.
 */
package com.dalrabex.engine.configure;

import static org.junit.Assert.assertEquals;

import com.dalrabex.ClientTestBase;
import com.dalrabex.engine.core.ScheduledTask;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

public class EngineStatusManagementTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    private TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "admin123");
    }

    @After
    public void backToRunning() {
        admin().postForObject("/rest/engine/status/running", null, String.class);
    }

    @Test
    public void pauseSkipsScheduledTasksAndRunningResumesThem() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        ScheduledTask task = new ScheduledTask() {
            @Override
            public void execute() {
                runs.incrementAndGet();
            }
        };
        // The test never waits for this schedule; runInThread calls run directly on its own
        // thread.
        task.setCron("0 0 0 * * *");

        assertEquals("PAUSE", admin().postForObject("/rest/engine/status/pause", null, String.class));
        assertEquals("PAUSE", admin().getForObject("/rest/engine/status", String.class));
        runInThread(task);
        assertEquals(0, runs.get());

        assertEquals("RUNNING", admin().postForObject("/rest/engine/status/running", null, String.class));
        runInThread(task);
        assertEquals(1, runs.get());
    }

    @Test
    public void anUnknownNameChangesNothing() {
        admin().postForObject("/rest/engine/status/pause", null, String.class);
        // A status name other than pause or running yields a 500, and the next GET shows the
        // status stayed PAUSE.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR,
                admin().postForEntity("/rest/engine/status/nosuch", null, String.class).getStatusCode());
        assertEquals("PAUSE", admin().getForObject("/rest/engine/status", String.class));
    }

    private static void runInThread(Runnable task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        // join waits at most 5 s, so a hung task cannot block the test; the count assertion after
        // it then fails instead.
        thread.join(5000);
    }
}
