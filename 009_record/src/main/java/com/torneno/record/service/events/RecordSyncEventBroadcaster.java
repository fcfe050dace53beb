/*
 * Collects the event registrations of every record sync observer into one flat list, and exposes
 * that list together with a class logger.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.EventBroadcaster;
import com.torneno.eventobservers.EventObserver;
import com.torneno.eventobservers.ObserverRegistration;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Broadcasts events relating to record sync similar to how {@link RecordTypeDefinitionEventBroadcaster} works.
 */
public class RecordSyncEventBroadcaster implements EventBroadcaster {
    private static final Logger LOG = Logger.getLogger(RecordSyncEventBroadcaster.class);
    private final List<ObserverRegistration<?>> observerRegistrations;

    public RecordSyncEventBroadcaster(List<RecordSyncObserver> observers) {
        // Flattened once at construction, keeping observer order and then each observer's
        // registration order; observers added to the source list later are not seen.
        this.observerRegistrations = observers.stream()
            .map(EventObserver::getRegistrations)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    public List<ObserverRegistration<?>> getObserverRegistrations() {
        // Returns the internal list itself, not a copy.
        return this.observerRegistrations;
    }

    public Logger getLogger() {
        return LOG;
    }

}
