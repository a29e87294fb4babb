/*
 * Integration tests for the events REST API, called over HTTP as the admin user. Events are saved
 * straight through EventsRepository and read back through /rest/events/all and
 * /rest/events/unread. One event is then marked read by a POST, and the result is checked in both
 * the API and the repository; an unknown name is expected to give 404.
 */
package com.dalrabex.interaction.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrabex.ClientTestBase;
import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.EventsRepository;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

public class EventsManagementTest extends ClientTestBase {
    @Autowired private TestRestTemplate rest;
    @Autowired private EventsRepository events;

    /**
     * Only the name, read flag and timestamp matter to the assertions; the code is fixed and the
     * message repeats the name.
     */
    private static Events event(String name, boolean read, long timestamp) {
        Events event = new Events();
        event.setName(name);
        event.setCode("C");
        event.setMessage(name);
        event.setRead(read);
        event.setTimestamp(timestamp);
        return event;
    }

    /**
     * Keeps only names with the eventstest prefix, in response order, so other events the endpoint
     * returns cannot upset the order or counts checked here.
     */
    private List<String> names(String url) {
        return Arrays.stream(rest.withBasicAuth("admin", "admin123").getForObject(url, Events[].class))
                .map(Events::getName).filter(n -> n.startsWith("eventstest")).collect(Collectors.toList());
    }

    @Test
    public void unreadAllUnreadFirstAndMarkRead() {
        events.save(Arrays.asList(event("eventstest-old", false, 100), event("eventstest-read", true, 300), event("eventstest-new", false, 200)));
        // Unread events come before read ones, and the later timestamp comes first: new (unread,
        // 200) precedes old (unread, 100), and read (300) is last despite the highest timestamp.
        assertEquals(Arrays.asList("eventstest-new", "eventstest-old", "eventstest-read"), names("/rest/events/all"));
        assertEquals(2, names("/rest/events/unread").size());

        // The response is discarded, so success is judged only by the checks that follow.
        rest.withBasicAuth("admin", "admin123").postForObject("/rest/events/read/eventstest-old", null, Void.class);
        assertFalse(names("/rest/events/unread").contains("eventstest-old"));
        // Reads the row from the repository to show that the flag was stored, not merely left out
        // of the unread list.
        assertTrue(events.findOne("eventstest-old").isRead());
    }

    @Test
    public void anUnknownEventIsNotFound() {
        assertEquals(HttpStatus.NOT_FOUND, rest.withBasicAuth("admin", "admin123")
                .postForEntity("/rest/events/read/eventstest-none", null, String.class).getStatusCode());
    }
}
