/*
 * Spring MVC controller, limited to ROLE_MONITORING, for reading and acknowledging events kept in
 * EventsRepository. It lists unread events, lists all events in a fixed order, and marks a single
 * event as read by its name. A failed lookup is raised as EntityNotFoundException, which the local
 * handler turns into a 404 response.
 */
package com.dalrabex.interaction.controller.event;

import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.EventsRepository;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class EventsManagement {
    private static final Logger LOG = LoggerFactory.getLogger(EventsManagement.class);

    @Autowired
    private EventsRepository eventsRepository;

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/events/unread", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<Events> unreadEvents() {
        return eventsRepository.findUnreadEvents();
    }

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/events/all", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<Events> allEvents() {
        // The read field is the primary sort key, ascending; timestamp is the secondary key,
        // descending, so within each read state the newest event comes first.
        return eventsRepository.findAll(new Sort(Sort.Direction.ASC, "read").and(new Sort(Sort.Direction.DESC, "timestamp")));
    }

    @Secured("ROLE_MONITORING")
    @RequestMapping(value = "/rest/events/read/{name}", method = RequestMethod.POST)
    @ResponseBody
    public void readEvent(@PathVariable("name") String name) {
        // The event name serves as the repository id; a missing name yields null here, which is
        // turned into an exception below.
        Events events = eventsRepository.findOne(name);
        if (events == null) {
            throw new EntityNotFoundException(name);
        }

        // Only the read flag changes before the event is saved back; marking an already-read event
        // just stores true again.
        events.setRead(true);

        eventsRepository.save(events);
    }

    /**
     * Catches EntityNotFoundException from this controller's handlers, logs it and answers 404
     * with an empty body.
     */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(EntityNotFoundException.class)
    public void notFound(Throwable throwable) {
        LOG.error("Cannot find event", throwable);
    }
}
