/*
 * Holds an id and a uuid as a pair that never changes after construction. Equality and hashing use
 * both parts and tolerate nulls, so two instances whose id and uuid are both null are equal.
 */
package com.torneno.record.data.recordloaders.ads;

import java.util.Objects;

/**
 * The id and uuid of one data service entity (e.g. the detect-load-running entity of a replica).
 * Either part may be null.
 */
public final class IdAndUuid {
  private final Long id;
  private final String uuid;

  public IdAndUuid(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof IdAndUuid)) {
      return false;
    }
    IdAndUuid that = (IdAndUuid) o;
    return Objects.equals(id, that.id) && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }

  @Override
  public String toString() {
    // Nulls print as "null", e.g. IdAndUuid[id=null, uuid=x].
    return "IdAndUuid[id=" + id + ", uuid=" + uuid + "]";
  }
}
