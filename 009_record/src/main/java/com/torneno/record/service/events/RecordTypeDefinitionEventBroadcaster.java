/*
 * Gathers the registrations of every record type definition observer into a single list at
 * construction, and exposes that list and a class logger; it works like the record sync
 * broadcaster and differs only in observer type and logger.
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
 * Broadcasts events relating to a RecordTypeDefinition to a collection of RecordTypeDefinitionEventObservers.
 */
public class RecordTypeDefinitionEventBroadcaster implements EventBroadcaster {
    private static final Logger LOG = Logger.getLogger(RecordTypeDefinitionEventBroadcaster.class);
    private final List<ObserverRegistration<?>> observerRegistrations;

    public RecordTypeDefinitionEventBroadcaster(List<RecordTypeDefinitionEventObserver> observers) {

        // An observer with several registrations, such as one covering five event types, adds all
        // five in order.
        this.observerRegistrations  = observers.stream()
            .map(EventObserver::getRegistrations)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

    }

    public List<ObserverRegistration<?>> getObserverRegistrations() {
        return this.observerRegistrations;
    }

    public Logger getLogger() {
        return LOG;
    }
}
