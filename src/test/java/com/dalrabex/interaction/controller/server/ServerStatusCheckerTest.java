/*
 * Checks that /rest/server/status returns exactly three named rows whose status values come from
 * the in-memory ServerStatusMaintainer rather than fixed numbers. The test sets a marker value for
 * inbound_protocol before calling the API and restores the previous value afterwards.
 */
package com.dalrabex.interaction.controller.server;

import static org.junit.Assert.assertEquals;

import com.dalrabex.ClientTestBase;
import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.interaction.repository.setting.ServerStatus;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

public class ServerStatusCheckerTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;

    @Test
    public void theSeededRowsWithTheirInMemoryStatus() {
        // ServerStatusMaintainer is static and shared by every test in the JVM, so the current
        // value is kept for the finally block.
        int before = ServerStatusMaintainer.status("inbound_protocol").getStatus();
        // The value -7 is used only so that the reply can be shown to reflect this update.
        ServerStatusMaintainer.updateServerStatus("inbound_protocol", -7);
        try {
            Map<String, Integer> status = Arrays.stream(rest.withBasicAuth("admin", "admin123").getForObject("/rest/server/status", ServerStatus[].class))
                    .collect(Collectors.toMap(ServerStatus::getName, ServerStatus::getStatus));
            assertEquals(3, status.size());
            assertEquals(Integer.valueOf(-7), status.get("inbound_protocol"));
            // Compared with the live in-memory values, since those two statuses may differ between
            // runs.
            assertEquals(Integer.valueOf(ServerStatusMaintainer.status("process_server").getStatus()), status.get("process_server"));
            assertEquals(Integer.valueOf(ServerStatusMaintainer.status("outbound_protocol").getStatus()), status.get("outbound_protocol"));
        } finally {
            ServerStatusMaintainer.updateServerStatus("inbound_protocol", before);
        }
    }
}
