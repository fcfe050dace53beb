package com.torneno.record.service;

import com.torneno.rdbms.datasource.DataSourceConfig;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.config.SyncSchedulerConfig;

import java.util.Properties;

public final class ReplicaSchedulerProperties extends Properties {

    private static final String QUARTZ_JOB_STORE_CLASS = "org.quartz.jobStore.class";

    private ReplicaSchedulerProperties(SyncSchedulerConfig syncSchedulerConfig) {
        put("org.quartz.scheduler.instanceName", "RecordSyncScheduler");
        // AUTO makes Quartz generate a distinct id for each node, which clustering needs in order
        // to tell scheduler instances apart.
        put("org.quartz.scheduler.instanceId", "AUTO");

        // Configure thread pool
        put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        put("org.quartz.threadPool.threadCount", String.valueOf(syncSchedulerConfig.getThreadCount()));

        put("org.quartz.scheduler.idleWaitTime", String.valueOf(syncSchedulerConfig.getIdleWaitTimeMs()));
        put("org.quartz.scheduler.makeSchedulerThreadDaemon", String.valueOf(syncSchedulerConfig.makeSchedulerThreadDaemon()));
        put("org.quartz.threadPool.makeThreadsDaemons",  String.valueOf(syncSchedulerConfig.makeWorkerThreadsDaemons()));
    }

    public static ReplicaSchedulerProperties getDefaultProperties(SyncSchedulerConfig syncSchedulerConfig,
                                                                  DataSourceConfig dataSourceConfig) {
        String jndiKey = dataSourceConfig.getPrimaryDataSourceKey();
        String driverDelegate = deriveDriverDelegate(dataSourceConfig.getPrimaryDatabaseType());

        ReplicaSchedulerProperties props = new ReplicaSchedulerProperties(syncSchedulerConfig);

        // Configure job store
        props.put(QUARTZ_JOB_STORE_CLASS, "org.quartz.impl.jdbcjobstore.JobStoreTX");
        // Clustering lets several nodes share one set of jobs and triggers through the database
        // tables.
        props.put("org.quartz.jobStore.isClustered", "true");
        // With this set, JobDataMap values must be Strings, which are stored as name/value pairs
        // rather than serialized objects.
        props.put("org.quartz.jobStore.useProperties", "true");
        props.put("org.quartz.jobStore.driverDelegateClass",driverDelegate);

        // The data source alias in this key must match the jobStore.dataSource value set on the
        // next line.
        props.put("org.quartz.dataSource.AppianPrimaryDS.jndiURL", jndiKey);
        props.put("org.quartz.jobStore.dataSource", "AppianPrimaryDS");

        return props;
    }

    public static ReplicaSchedulerProperties getPropertiesForInMemoryStore(SyncSchedulerConfig syncSchedulerConfig) {
        ReplicaSchedulerProperties props = new ReplicaSchedulerProperties(syncSchedulerConfig);
        props.put(QUARTZ_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        return props;
    }

    private static String deriveDriverDelegate(DatabaseType type) {
        // Any database type not listed falls back to the standard JDBC delegate. A null type
        // throws NullPointerException from the switch.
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
}
