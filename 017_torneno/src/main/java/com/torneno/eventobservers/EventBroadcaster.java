/*
 * Dispatches an event to every registration that an implementation supplies. Each registration
 * decides whether the event type is its own, and a failing handler does not stop the others.
 */
package com.torneno.eventobservers;

import org.apache.log4j.Logger;

import java.util.List;

/**
 * Sends events to the registrations of its observers. An implementation gives the registrations
 * and the logger on which handler failures are reported.
 */
public interface EventBroadcaster {
  List<ObserverRegistration<?>> getObserverRegistrations();

  Logger getLogger();

  /**
   * Calls, in order, every registered handler for this event type with the payload. A handler
   * that throws is logged, and the remaining handlers still run.
   */
  default <P> void notify(EventType<P> eventType, P payload) {
    for (ObserverRegistration<?> registration : getObserverRegistrations()) {
      try {
        // Registrations for other event types ignore the call.
        registration.handle(eventType, payload);
      } catch (RuntimeException e) {
        getLogger().error("Observer of " + eventType + " failed", e);
      }
    }
  }
}
