/*
 * Pairs an event type with a typed handler, and runs the handler only for events whose type
 * matches.
 */
package com.torneno.eventobservers;

import java.util.Objects;
import java.util.function.Consumer;

/** One observer's handler for one event type. */
public final class ObserverRegistration<P> {
  private final EventType<P> eventType;
  private final Consumer<P> handler;

  private ObserverRegistration(EventType<P> eventType, Consumer<P> handler) {
    // Both parts are required, so a null fails here at construction instead of later at dispatch.
    this.eventType = Objects.requireNonNull(eventType);
    this.handler = Objects.requireNonNull(handler);
  }

  public static <P> ObserverRegistration<P> create(EventType<P> eventType, Consumer<P> handler) {
    return new ObserverRegistration<>(eventType, handler);
  }

  public EventType<P> getEventType() {
    return eventType;
  }

  public Consumer<P> getHandler() {
    return handler;
  }

  /** Passes the payload to the handler when the event is of this registration's type. */
  @SuppressWarnings("unchecked")
  boolean handle(EventType<?> type, Object payload) {
    // Matching uses EventType.equals, so class and display name must both agree.
    if (!eventType.equals(type)) {
      return false;
    }
    // The unchecked cast relies on the caller passing a payload of the type that the event type
    // declares, as the signature of EventBroadcaster.notify ties them together.
    handler.accept((P) payload);
    return true;
  }
}
