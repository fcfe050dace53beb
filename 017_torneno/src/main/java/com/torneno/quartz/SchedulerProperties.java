/*
 * Builds Quartz configuration properties for a named scheduler. Both variants share base settings
 * taken from the scheduler config: instance name, thread pool and daemon flags. The default
 * variant adds a clustered JDBC job store, whose SQL delegate follows the database type, and
 * routes its connections through the nested provider class. Quartz creates that provider by class
 * name, sets dataSourceKey from the properties, and then calls initialize before asking for
 * connections. ApplicationContextHolder must therefore already hold the Spring context at that
 * point.
 */
package com.torneno.quartz;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;

import org.quartz.utils.ConnectionProvider;
import org.springframework.context.ApplicationContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/** Quartz properties for a named scheduler, with a JDBC job store or an in-memory one. */
public final class SchedulerProperties {
  /**
   * The data source name used inside these properties. It links jobStore.dataSource to the
   * dataSource.* keys and need not match any bean name.
   */
  private static final String DATA_SOURCE_NAME = "PrimaryDS";

  private SchedulerProperties() {
  }

  /**
   * A clustered JDBC job store in the platform database. Its connections come from the
   * DataSource bean named by the config's primary data source key, or from the one DataSource
   * bean when no bean has that name.
   */
  public static Properties getDefaultProperties(SchedulerConfigurationApi config, DataSourceConfig dataSourceConfig,
      String instanceName) {
    Properties props = base(config, instanceName);
    props.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
    // Clustering lets several nodes share the same tables, and each node claims triggers through
    // the database.
    props.put("org.quartz.jobStore.isClustered", "true");
    // Job data map values are stored as strings instead of as serialized objects.
    props.put("org.quartz.jobStore.useProperties", "true");
    props.put("org.quartz.jobStore.driverDelegateClass", driverDelegate(dataSourceConfig.getPrimaryDatabaseType()));
    props.put("org.quartz.jobStore.dataSource", DATA_SOURCE_NAME);
    String prefix = "org.quartz.dataSource." + DATA_SOURCE_NAME + ".";
    // Quartz creates this class by name and sets the properties under the prefix on it, which is
    // why the nested class is public and static and has a setter.
    props.put(prefix + "connectionProvider.class", ContextDataSourceConnectionProvider.class.getName());
    String key = dataSourceConfig.getPrimaryDataSourceKey();
    // With no key the property is left out, and the provider falls back to the single DataSource
    // bean.
    if (key != null) {
      props.put(prefix + "dataSourceKey", key);
    }
    return props;
  }

  /** A RAM job store: jobs live as long as the JVM. */
  public static Properties getPropertiesForInMemoryStore(SchedulerConfigurationApi config, String instanceName) {
    Properties props = base(config, instanceName);
    props.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
    return props;
  }

  private static Properties base(SchedulerConfigurationApi config, String instanceName) {
    Properties props = new Properties();
    props.put("org.quartz.scheduler.instanceName", instanceName);
    // AUTO makes Quartz generate a distinct instance id on each node, which clustering needs.
    props.put("org.quartz.scheduler.instanceId", "AUTO");
    props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
    // Quartz reads property values as strings, so numbers and flags go through String.valueOf.
    props.put("org.quartz.threadPool.threadCount", String.valueOf(config.getThreadCount()));
    props.put("org.quartz.scheduler.idleWaitTime", String.valueOf(config.getIdleWaitTimeMs()));
    props.put("org.quartz.scheduler.makeSchedulerThreadDaemon", String.valueOf(config.makeSchedulerThreadDaemon()));
    props.put("org.quartz.threadPool.makeThreadsDaemons", String.valueOf(config.makeWorkerThreadsDaemons()));
    return props;
  }

  private static String driverDelegate(DatabaseType type) {
    // A missing database type uses the standard delegate, as do database types without a specific
    // delegate.
    if (type == null) {
      return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    }
    switch (type) {
      case SQLSERVER:
        return "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
      case POSTGRESQL:
        return "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
      case ORACLE:
        return "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
      default:
        return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    }
  }

  /** Gives Quartz connections of a DataSource bean of the program's Spring context. */
  public static class ContextDataSourceConnectionProvider implements ConnectionProvider {
    private String dataSourceKey;
    private DataSource dataSource;

    /** Set by Quartz from the dataSourceKey property. */
    public void setDataSourceKey(String dataSourceKey) {
      this.dataSourceKey = dataSourceKey;
    }

    @Override
    public void initialize() {
      ApplicationContext context = ApplicationContextHolder.getApplicationContext();
      // The single-bean lookup throws when there is no DataSource bean or more than one. A bean
      // that has the key's name but is not a DataSource also throws.
      dataSource = dataSourceKey != null && context.containsBean(dataSourceKey)
          ? context.getBean(dataSourceKey, DataSource.class) : context.getBean(DataSource.class);
    }

    @Override
    public Connection getConnection() throws SQLException {
      // initialize must have run first, because until then dataSource is null.
      return dataSource.getConnection();
    }

    /**
     * The provider holds nothing to release here; the DataSource belongs to the Spring context.
     */
    @Override
    public void shutdown() {
    }
  }
}
