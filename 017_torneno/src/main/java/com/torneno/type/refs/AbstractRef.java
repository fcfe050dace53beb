/*
 * Base class for the reference types. It stores an id and a uuid, either of which may be null, and
 * bases equality, hashing and text on both of them plus the concrete class.
 */
package com.torneno.type.refs;

import java.io.Serializable;
import java.util.Objects;

/** Holds the id and uuid of a reference; two references are equal when class, id and uuid are. */
abstract class AbstractRef<I, U> implements Ref<I, U>, Serializable {
  private static final long serialVersionUID = 1L;

  private final I id;
  private final U uuid;

  AbstractRef(I id, U uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  @Override
  public I getId() {
    return id;
  }

  @Override
  public U getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes keeps different kinds of reference apart: GroupRefImpl(5) never equals
    // RecordTypeRefImpl(5, null).
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractRef<?, ?> that = (AbstractRef<?, ?>) o;
    return Objects.equals(id, that.id) && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    // The class is part of the hash so that hashCode agrees with equals.
    return Objects.hash(getClass(), id, uuid);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[id=" + id + ", uuid=" + uuid + "]";
  }
}
