// Replacement for the data service client.
package com.appian.data.client;

/**
 * A claimed write reservation. The service holds a
 * limited number at a time; closing one gives it back.
 */
public final class Reservation implements AutoCloseable {
  private final long id;
  private final MemoryStore store;

  Reservation(long id, MemoryStore store) {
    this.id = id;
    this.store = store;
  }

  public long getId() {
    return id;
  }

  @Override
  public void close() {
    store.release(id);
  }

  @Override
  public String toString() {
    return "reservation " + id;
  }
}
