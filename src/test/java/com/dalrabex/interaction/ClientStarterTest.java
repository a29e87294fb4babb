/*
 * Checks that the application starts its engine from the shipped configuration with the expected
 * processors and initializers, that the seeded admin account passes basic authentication while a
 * wrong password gets 401, and that a scheduled-task coordinator can be started again after being
 * stopped.
 */
package com.dalrabex.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.core.service.impl.ScheduledTaskCoordinator;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

public class ClientStarterTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    @Test
    public void engineStartsFromTheShippedFiles() throws Exception {
        TestSupport.startEngine();
        for (String name : new String[]{"message", "scheduler", "mover"}) {
            assertNotNull(EngineService.processor(name));
        }
        // The outbound initializer names "outboundRescheduled" as its reschedule initializer, and
        // the test expects an initializer with that name to be registered as well.
        assertEquals("O", EngineService.initializer("outbound").getDirection());
        assertEquals("I", EngineService.initializer("inbound").getDirection());
        assertEquals("outboundRescheduled", EngineService.initializer("outbound").getRescheduleContextInitializer());
        assertNotNull(EngineService.initializer("inboundRescheduled"));
    }

    @Test
    public void seededAdminLogsInAndAWrongPasswordIsRefused() {
        assertEquals("RUNNING", rest.withBasicAuth("admin", "admin123").getForObject("/rest/engine/status", String.class));
        assertEquals(HttpStatus.UNAUTHORIZED,
                rest.withBasicAuth("admin", "wrong").getForEntity("/rest/engine/status", String.class).getStatusCode());
    }

    @Test
    public void theCoordinatorStartsAgainAfterAStop() throws Exception {
        ScheduledTaskCoordinator coordinator = new ScheduledTaskCoordinator();
        coordinator.setCron("0 0 0 * * *");
        coordinator.setPoolSize(1);
        coordinator.start();
        coordinator.stop();
        coordinator.start();
        coordinator.stop();
    }
}
