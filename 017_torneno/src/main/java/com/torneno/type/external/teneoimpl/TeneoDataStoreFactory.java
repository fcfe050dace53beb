/*
 * Opens data stores backed by live JDBC connections. getDataStore first checks that the caller may
 * read the config, then borrows a connection from the DataSource bean named after the config and
 * wraps it in a JdbcDataStore. The type service it keeps is used only through its getter.
 */
package com.torneno.type.external.teneoimpl;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.DataStore;
import com.torneno.type.external.DataStoreFactory;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigSecurityResolver;
import java.sql.SQLException;

/** Opens data stores on the JDBC data sources that they name (see {@link JdbcEntityMapping}). */
public class TeneoDataStoreFactory implements DataStoreFactory {
  private final TypeService typeService;

  public TeneoDataStoreFactory(ExtendedTypeService typeRepository) {
    this(typeRepository, typeRepository);
  }

  public TeneoDataStoreFactory(TypeService typeService, ExtendedTypeService typeRepository) {
    // A null type service falls back to the repository, which the one-argument constructor passes
    // in for both.
    this.typeService = typeService != null ? typeService : typeRepository;
  }

  public TypeService getTypeService() {
    return typeService;
  }

  @Override
  public DataStore getDataStore(PersistedDataStoreConfig config, PersistedDataStoreConfigSecurityResolver securityResolver)
      throws PrivilegeException {
    // The access check runs before any connection is opened, so a PrivilegeException leaves no
    // connection open.
    securityResolver.checkReadAccess(config);
    try {
      // The connection is not closed here; the returned store receives it.
      return new JdbcDataStore(JdbcEntityMapping.dataSource(config).getConnection());
    } catch (SQLException e) {
      throw new IllegalStateException("Cannot open data store " + config.getName(), e);
    }
  }
}
