/*
 * Identifies a kind of event by its class and display name, so separately created instances with
 * equal names match when registrations compare them.
 */
package com.torneno.eventobservers;

import java.util.Objects;

/**
 * A kind of event whose payload has type P. Two event types are equal when they are of the same
 * class and have the same display name.
 */
public class EventType<P> {
  private final String displayName;

  public EventType(String displayName) {
    this.displayName = Objects.requireNonNull(displayName);
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public boolean equals(Object o) {
    // Classes are compared exactly, so a subclass instance never equals a base instance with the
    // same name.
    return o != null && o.getClass() == getClass() && displayName.equals(((EventType<?>) o).displayName);
  }

  @Override
  public int hashCode() {
    // Includes the class, so equal event types always hash alike.
    return Objects.hash(getClass(), displayName);
  }

  @Override
  public String toString() {
    // A base instance named "saved" prints "EventType.saved".
    return getClass().getSimpleName() + "." + displayName;
  }
}
