package com.torneno.record;

import com.torneno.cache.CacheManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.TimezoneLookup;
import com.torneno.globalization.TimezoneLookupImpl;
import com.torneno.mail.MailSenderStandIn;
import com.torneno.quartz.config.SchedulerConfigurationApi;
import com.torneno.rdbms.SqlTypeToRecordSourceConverter;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.config.SyncSchedulerConfigImpl;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.data.write.WriteServiceFactoryImpl;
import com.torneno.record.persistence.RecordTypeSyncStatsDao;
import com.torneno.record.persistence.ReplicaLoadErrorDao;
import com.torneno.record.persistence.ReplicaLoadEventDao;
import com.torneno.record.persistence.jpa.RecordTypeSyncStatsDaoJpa;
import com.torneno.record.persistence.jpa.ReplicaLoadErrorDaoJpa;
import com.torneno.record.persistence.jpa.ReplicaLoadEventDaoJpa;
import com.torneno.record.replica.RecordSyncAlertEmailer;
import com.torneno.record.replica.RecordSyncAlertEmailerImpl;
import com.torneno.record.replica.RecordSyncObserver;
import com.torneno.record.replica.RecordSyncObserverImpl;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriteService;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriteServiceImpl;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventServiceImpl;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContextImpl;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactoryImpl;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactoryImpl;
import com.torneno.record.sources.systemconnector.SourceTableUrnGeneratorImpl;
import com.torneno.record.sources.systemconnector.SourceTableUrnToSourceFieldsCache;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsExceptionTranslator;
import com.torneno.record.sources.systemconnector.rdbms.SettingsDataSourceLookup;
import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The services that the sync, write and RDBMS source jobs call: source connectors and readers on
 * the source systems' JDBC data sources, load events and errors and sync stats in the platform
 * database, the replica write services, sync alerts, the schedulers' settings and the source
 * filter evaluation context.
 */
@Configuration
public class RecordsSyncServicesSpringConfig {

  @Bean
  public SettingsDataSourceLookup sourceDataSourceLookup() {
    return new SettingsDataSourceLookup();
  }

  @Bean
  public SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache() {
    return new SourceTableUrnToSourceFieldsCache(
        CacheManager.getInstance().getCacheFactory().createCache("sourceTableUrnToSourceFields"));
  }

  @Bean
  public SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory(SettingsDataSourceLookup sourceDataSourceLookup,
      SyncConfig syncConfig, FeatureToggleClient featureToggleClient,
      SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache) {
    return new SourceSystemConnectorFactoryImpl(sourceDataSourceLookup, new SqlTypeToRecordSourceConverter(), syncConfig,
        featureToggleClient, new SourceTableUrnGeneratorImpl(), sourceTableUrnToSourceFieldsCache);
  }

  @Bean
  public SourceDataReaderFactory sourceDataReaderFactory(SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory) {
    return new SourceDataReaderFactoryImpl(sourceSystemConnectorFactory, new RdbmsExceptionTranslator(),
        syncFilterExpressionEvaluator, replicaLoadTargetFieldsProviderFactory);
  }

  @Bean
  public ReplicaLoadEventDao replicaLoadEventDao(DaoContext daoContext, SyncConfig syncConfig) {
    return new ReplicaLoadEventDaoJpa(daoContext, syncConfig);
  }

  @Bean
  public ReplicaLoadErrorDao replicaLoadErrorDao(DaoContext daoContext) {
    return new ReplicaLoadErrorDaoJpa(daoContext);
  }

  @Bean
  public RecordTypeSyncStatsDao recordTypeSyncStatsDao(DaoContext daoContext) {
    return new RecordTypeSyncStatsDaoJpa(daoContext);
  }

  /** Also the ReplicaLoadEventReadService bean. */
  @Bean
  public ReplicaLoadEventService replicaLoadEventService(ReplicaLoadEventDao replicaLoadEventDao,
      ReplicaLoadErrorDao replicaLoadErrorDao) {
    return new ReplicaLoadEventServiceImpl(replicaLoadEventDao, replicaLoadErrorDao);
  }

  @Bean
  public ReplicaLoadErrorWriteService replicaLoadErrorWriteService(ReplicaLoadErrorDao replicaLoadErrorDao) {
    return new ReplicaLoadErrorWriteServiceImpl(replicaLoadErrorDao);
  }

  @Bean
  public WriteServiceFactory writeServiceFactory(
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration) {
    return new WriteServiceFactoryImpl(replicaLoadTargetFieldsProviderFactory, recordDataSyncRetryConfiguration);
  }

  /** Mail sending (a stand-in that logs and keeps the mails). */
  @Bean
  public MailSenderStandIn mailSender() {
    return new MailSenderStandIn();
  }

  @Bean
  public RecordSyncAlertEmailer recordSyncAlertEmailer(MailSenderStandIn mailSender) {
    return new RecordSyncAlertEmailerImpl(mailSender);
  }

  @Bean
  public RecordSyncObserver recordSyncObserver() {
    return new RecordSyncObserverImpl();
  }

  @Bean
  public TimezoneLookup timezoneLookup() {
    return new TimezoneLookupImpl();
  }

  @Bean
  public SchedulerConfigurationApi syncSchedulerConfig() {
    return new SyncSchedulerConfigImpl("conf.recordsSyncScheduler", 10);
  }

  @Bean
  public SchedulerConfigurationApi incrementalSyncSchedulerConfig() {
    return new SyncSchedulerConfigImpl("conf.recordsIncrementalSyncScheduler", 10);
  }

  @Bean
  public SchedulerConfigurationApi reaperSchedulerConfig() {
    return new SyncSchedulerConfigImpl("conf.recordsReaperScheduler", 1);
  }

  @Bean
  public ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext(
      ServiceContextProvider serviceContextProvider) {
    return new ProvidesRecordSourceFilterEvalContextImpl(serviceContextProvider);
  }

  @Bean
  public DtoToRecordSourceFunction dtoToRecordSourceFunction() {
    return new DtoToRecordSourceFunctionImpl();
  }
}
