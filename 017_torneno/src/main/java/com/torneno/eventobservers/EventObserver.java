/*
 * Lets an object list the handler registrations it wants a broadcaster to call.
 */
package com.torneno.eventobservers;

import java.util.List;

/** Receives the events it registers for, once registered with a broadcaster. */
public interface EventObserver {
  List<ObserverRegistration<?>> getRegistrations();
}
