/*
 * Gives static access to the Events repository. Spring injects the repository through an instance
 * setter, which copies it into a static field so publish and get can be called without holding a
 * bean. Neither method works until that setter has run.
 */
package com.dalrabex.engine.core.service.impl;

import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.EventsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventsCenter {
    
    private static final Logger LOG = LoggerFactory.getLogger(EventsCenter.class);
    
    private static EventsRepository eventsRepository;
    
    @Autowired
    public void setEventsRepository(EventsRepository eventsRepository) 
    {
        LOG.info("EventsRepository is set to EventsCenter.");

        // The repository is stored in a static field, so every caller of the static methods shares
        // the last injected repository.
        EventsCenter.eventsRepository = eventsRepository;
    }
    
    
    public static Events publish(Events events)
    {
        return eventsRepository.save(events);
    }
    
    public static Events get(String name)
    {
        return eventsRepository.findOne(name);
    }
}
