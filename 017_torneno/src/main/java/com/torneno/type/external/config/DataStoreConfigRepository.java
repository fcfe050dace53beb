package com.torneno.type.external.config;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** Reads published data stores and their entities. */
public interface DataStoreConfigRepository {
  /**
   * The entity of that uuid ("entityName@dataStoreUuid") in the current version of its data store.
   * Fails with a PrivilegeException when the data store cannot be read.
   */
  PersistedEntity getLatestPublishedVersionEntityByUuid(String entityUuid) throws AppianException;
}
