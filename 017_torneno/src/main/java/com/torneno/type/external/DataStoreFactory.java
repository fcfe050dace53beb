package com.torneno.type.external;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;

/** Opens data stores. */
public interface DataStoreFactory {
  /** Opens the data store; fails with a PrivilegeException when the user may not use it. */
  DataStore getDataStore(PersistedDataStoreConfig config, PersistedDataStoreConfigSecurityResolver securityResolver)
      throws PrivilegeException;
}
