/*
 * Holds the content id, uuid and name of a published data store as a serializable value whose
 * fields never change after construction.
 */
package com.torneno.type.external.config;

import java.io.Serializable;
import java.util.Objects;

/**
 * A published data store: a content object whose name is the name of the JDBC data source that
 * holds its entities' tables.
 */
public class PersistedDataStoreConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The content id, used by the access check and by PersistedEntity.getId.
   */
  private final Long id;
  private final String uuid;
  private final String name;

  public PersistedDataStoreConfig(Long id, String uuid, String name) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Only id and uuid count, so two configs that differ just in name are equal and hash alike.
    return o instanceof PersistedDataStoreConfig && Objects.equals(uuid, ((PersistedDataStoreConfig) o).uuid)
        && Objects.equals(id, ((PersistedDataStoreConfig) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }
}
