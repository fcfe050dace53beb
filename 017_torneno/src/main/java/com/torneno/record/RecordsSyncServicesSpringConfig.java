/*
 * Spring wiring for record data sync: reading source systems, loading their rows into synced
 * tables of the data service, and recording load events and errors. Source connectors feed the
 * reader and writer factories. Those, together with the filter evaluator and the source
 * validators, feed the bulk-load controller and id-provider factories, which feed the data loader
 * factory that the full, incremental and immediate sync services draw on. Each run reports through
 * the event and error writers, stamped with the shared UTC clock, and through the sync event
 * broadcaster; record type changes reach the two definition observers through the definition
 * broadcaster. Several beans take one data client from DataClientSingletonSupplier while they are
 * built and keep it, while others keep the supplier itself. Two startup side effects live here:
 * the sync-lock table is created when its bean is built, and the reaper and join-indices jobs are
 * scheduled when the reaper scheduler starts.
 */
package com.torneno.record;

import java.time.Clock;
import java.util.List;
import java.util.stream.Collectors;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.client.MemoryStore;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.Type;
import com.appian.data.client.api.write.TxData;
import com.appian.data.client.api.write.Column;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.query.LogicalExpressionToBeanConverter;
import com.torneno.common.query.TypedValueCriteriaValidatorProvider;
import com.torneno.record.config.SyncConfiguration;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactoryImpl;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncDiskSpaceChecker;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncedPrimaryKeysHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslatorImpl;
import com.torneno.record.data.recordloaders.ads.RecordAdsReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ads.RecordTypeAdsLoadService;
import com.torneno.record.data.recordloaders.ads.loader.BulkLoadIdProviderFactory;
import com.torneno.record.data.recordloaders.ads.loader.BulkLoadIdProviderFactoryImpl;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeDataLoaderFactory;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeDataLoaderFactoryImpl;
import com.torneno.record.data.recordloaders.ads.query.PrimaryKeyValueQueryServiceImpl;
import com.torneno.record.data.recordloaders.ads.query.RelatedRecordSyncFilterIntermediateQueryBuilder;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.data.recordloaders.ads.reservation.ThreadLocalDataClientReservationSupplier;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactoryImpl;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.persist.monitoring.RecordOperationsAggregatedDataCollector;
import com.torneno.record.persistence.RecordReplicaMetadataDao;
import com.torneno.record.persistence.jpa.RecordReplicaMetadataDaoImpl;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.replicainteraction.ReplicaInteractionPrometheusMetrics;
import com.torneno.record.replicaloaderror.service.ReplicaLoadErrorWriter;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaupdate.ByIdTransformingSourceReader;
import com.torneno.record.service.BulkLoadService;
import com.torneno.record.service.BulkLoadServiceImpl;
import com.torneno.record.service.ContextSpecificRunnerImpl;
import com.torneno.record.service.ImmediateSyncRecordRetryMetricsLogger;
import com.torneno.record.service.ImmediateSyncService;
import com.torneno.record.service.ImmediateSyncServiceImpl;
import com.torneno.record.service.ImmediateSyncSourceReadRetryHelper;
import com.torneno.record.service.IncrementalLoadService;
import com.torneno.record.service.RecordIdSourceFieldProviderImpl;
import com.torneno.record.service.RecordReplicaConfigurationComparator;
import com.torneno.record.service.RecordReplicaConfigurationComparatorImpl;
import com.torneno.record.service.BulkLoadEnqueuerService;
import com.torneno.record.service.SyncRecordTypeAfterUpdateCommitObserver;
import com.torneno.record.service.events.SyncedDataLifecycleRecordTypeObserver;
import com.torneno.record.service.RecordReplicaMetadataServiceImpl;
import com.torneno.record.service.RelatedRecordSyncFilterService;
import com.torneno.record.service.RelatedRecordSyncFilterServiceImpl;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.ScheduleManager;
import com.torneno.record.service.SyncRecordsService;
import com.torneno.record.service.SyncRecordsServiceImpl;
import com.torneno.record.service.SyncStatsService;
import com.torneno.record.service.SyncedRecordTypeProvider;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.SyncedRecordTypeValidationSupplierImpl;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.service.SyncedUserRecordServiceImpl;
import com.torneno.record.service.cache.RecordReplicaMetadataCacheImpl;
import com.torneno.record.service.cache.ReplicaLoadTargetFieldsProviderFactoryImpl;
import com.torneno.record.service.events.RecordSyncEventBroadcaster;
import com.torneno.record.service.events.RecordTypeDefinitionEventBroadcaster;
import com.torneno.record.service.events.RecordTypeDefinitionEventObserver;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.record.service.validation.IncrementalSyncValidationChain;
import com.torneno.record.service.quartz.AdsJoinIndicesHelper;
import com.torneno.record.service.quartz.RecordReplicaBackgroundJobScheduler;
import com.torneno.record.service.quartz.SynchronizeAdsJoinIndicesJob;
import com.torneno.record.sources.external.ExternalDatabaseBuilderFactory;
import com.torneno.record.sources.external.ExternalDatabaseConnectionPropertiesExtractorFactory;
import com.torneno.record.sources.external.ExternalDatabaseCredentialsSupplier;
import com.torneno.record.sources.external.MySqlExternalDatabaseBuilder;
import com.torneno.record.sources.external.MySqlExternalDatabaseConnectionPropertiesExtractor;
import com.torneno.record.sources.external.PostgresExternalDatabaseBuilder;
import com.torneno.record.sources.external.PostgresExternalDatabaseConnectionPropertiesExtractor;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfigurationImpl;
import com.torneno.record.sources.schema.DefaultSyncedRecordTypeSourceValidator;
import com.torneno.record.sources.schema.ExpressionSyncedRecordTypeSourceValidator;
import com.torneno.record.sources.schema.RelatedRecordSyncFilterSourceValidator;
import com.torneno.record.sources.schema.RollingSyncRecordTypeSourceValidator;
import com.torneno.record.sources.systemconnector.SourceDataWriterFactory;
import com.torneno.record.sources.systemconnector.SourceDataWriterFactoryImpl;
import com.torneno.record.sources.systemconnector.SourceFilterExpressionContentPolicy;
import com.torneno.record.sources.systemconnector.SourceFilterExpressionEvaluatorServiceImpl;
import com.torneno.record.sources.systemconnector.SourceTableUrnParserImpl;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluatorImpl;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsDataWriterFactoryImpl;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.record.service.EnvironmentConfigurationService;
import com.torneno.record.transaction.SpringTransactionContext;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.SafeTracer;
import com.torneno.cache.CacheManager;
import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.TimezoneLookup;
import com.torneno.globalization.TimezoneLookupImpl;
import com.torneno.mail.MailSenderStandIn;
import com.torneno.rdbms.datasource.DataSourceConnectionInfoProviderImpl;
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

import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.listeners.SchedulerListenerSupport;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The services that the sync, write and RDBMS source jobs call: source connectors and readers on
 * the source systems' JDBC data sources, load events and errors and sync stats in the platform
 * database, the replica write services, sync alerts, the schedulers' settings and the source
 * filter evaluation context; the sync settings, the full and incremental sync services with their
 * loaders and bulk-load controllers, immediate sync and the Sync Records service, the related
 * record sync filter service, source validation, the record type and sync event broadcasters and
 * observers, replica metadata, the data service's sync-lock table, the reaper's schedule, and the
 * external database credentials. With 003 RecordsSyncSpringConfig and RecordCountsSpringConfig,
 * 009 ReplicaSchedulerSpringConfig, PersistRecordsSpringConfig and ReadYourWritesSpringConfig.
 */
@Configuration
public class RecordsSyncServicesSpringConfig {
  /**
   * The job and its trigger share one name and group. Because reaperJobStarter schedules the job
   * with replace set, each scheduler start overwrites what is stored under these keys instead of
   * failing on a duplicate.
   */
  public static final JobKey JOIN_INDICES_JOB_KEY = JobKey.jobKey("synchronize_ads_join_indices", "record_join_indices_group");
  /**
   * Must stay paired with JOIN_INDICES_JOB_KEY; reaperJobStarter uses the two together for the one
   * job and its single trigger.
   */
  public static final TriggerKey JOIN_INDICES_TRIGGER_KEY =
      TriggerKey.triggerKey("synchronize_ads_join_indices", "record_join_indices_group");

  @Bean
  public SettingsDataSourceLookup sourceDataSourceLookup() {
    // The connector factory below is the only consumer of this lookup in this class.
    return new SettingsDataSourceLookup();
  }

  @Bean
  public SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache() {
    // The cache is created once, when this bean is built, from the process-wide CacheManager under
    // the name sourceTableUrnToSourceFields, and every connector shares this one wrapper.
    return new SourceTableUrnToSourceFieldsCache(
        CacheManager.getInstance().getCacheFactory().createCache("sourceTableUrnToSourceFields"));
  }

  @Bean
  public SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory(SettingsDataSourceLookup sourceDataSourceLookup,
      SyncConfig syncConfig, FeatureToggleClient featureToggleClient,
      SourceTableUrnToSourceFieldsCache sourceTableUrnToSourceFieldsCache) {
    // The SQL type converter and URN generator are created inline, so they are private to this
    // factory. The wildcard type parameters are why every consumer below declares
    // SourceSystemConnectorFactory<?, ?>.
    return new SourceSystemConnectorFactoryImpl(sourceDataSourceLookup, new SqlTypeToRecordSourceConverter(), syncConfig,
        featureToggleClient, new SourceTableUrnGeneratorImpl(), sourceTableUrnToSourceFieldsCache);
  }

  @Bean
  public SourceDataReaderFactory sourceDataReaderFactory(SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory) {
    // Gets its own RdbmsExceptionTranslator, separate from the one sourceDataWriterFactory
    // creates. Its target-fields factory needs the related record sync filter service, so building
    // this bean pulls the whole filter chain in first.
    return new SourceDataReaderFactoryImpl(sourceSystemConnectorFactory, new RdbmsExceptionTranslator(),
        syncFilterExpressionEvaluator, replicaLoadTargetFieldsProviderFactory);
  }

  @Bean
  public ReplicaLoadEventDao replicaLoadEventDao(DaoContext daoContext, SyncConfig syncConfig) {
    // Unlike the error and stats DAOs, the event DAO also takes SyncConfig as well as the
    // DaoContext.
    return new ReplicaLoadEventDaoJpa(daoContext, syncConfig);
  }

  @Bean
  public ReplicaLoadErrorDao replicaLoadErrorDao(DaoContext daoContext) {
    // This one error DAO backs both the event service, which also gets the event DAO, and the
    // error write service.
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
    // Takes both the event DAO and the error DAO, so events and their errors are reached through
    // one service.
    return new ReplicaLoadEventServiceImpl(replicaLoadEventDao, replicaLoadErrorDao);
  }

  @Bean
  public ReplicaLoadErrorWriteService replicaLoadErrorWriteService(ReplicaLoadErrorDao replicaLoadErrorDao) {
    // ReplicaLoadErrorWriter below wraps this service and adds the shared clock.
    return new ReplicaLoadErrorWriteServiceImpl(replicaLoadErrorDao);
  }

  @Bean
  public WriteServiceFactory writeServiceFactory(
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration) {
    // Built only from the target-fields factory and the retry settings; the id-provider and data
    // loader factories both receive this one instance.
    return new WriteServiceFactoryImpl(replicaLoadTargetFieldsProviderFactory, recordDataSyncRetryConfiguration);
  }

  /** Mail sending (a stand-in that logs and keeps the mails). */
  @Bean
  public MailSenderStandIn mailSender() {
    return new MailSenderStandIn();
  }

  @Bean
  public RecordSyncAlertEmailer recordSyncAlertEmailer(MailSenderStandIn mailSender) {
    // Sends through the mail sender bean above; the full, incremental and immediate sync services
    // all share this one emailer.
    return new RecordSyncAlertEmailerImpl(mailSender);
  }

  @Bean
  public RecordSyncObserver recordSyncObserver() {
    // Its declared type is the imported replica RecordSyncObserver, which is not the events
    // RecordSyncObserver type that the sync event broadcaster collects.
    return new RecordSyncObserverImpl();
  }

  @Bean
  public TimezoneLookup timezoneLookup() {
    return new TimezoneLookupImpl();
  }

  @Bean
  public SchedulerConfigurationApi syncSchedulerConfig() {
    // Three SchedulerConfigurationApi beans are declared here, so a consumer asking by type alone
    // meets three candidates and must name one. The bean names are these method names.
    return new SyncSchedulerConfigImpl("conf.recordsSyncScheduler", 10);
  }

  @Bean
  public SchedulerConfigurationApi incrementalSyncSchedulerConfig() {
    // Same shape as syncSchedulerConfig, with its own key string and the same number.
    return new SyncSchedulerConfigImpl("conf.recordsIncrementalSyncScheduler", 10);
  }

  @Bean
  public SchedulerConfigurationApi reaperSchedulerConfig() {
    // Same shape again, with its own key string and a smaller number than the two sync scheduler
    // settings.
    return new SyncSchedulerConfigImpl("conf.recordsReaperScheduler", 1);
  }

  @Bean
  public ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext(
      ServiceContextProvider serviceContextProvider) {
    // One evaluation-context provider is shared by the filter evaluator, three of the source
    // validators, the bulk-load controller factory and the data loader factory.
    return new ProvidesRecordSourceFilterEvalContextImpl(serviceContextProvider);
  }

  @Bean
  public DtoToRecordSourceFunction dtoToRecordSourceFunction() {
    // DtoToRecordSourceFunction is not imported, so it resolves to a type in this package.
    return new DtoToRecordSourceFunctionImpl();
  }
  @Bean
  public SyncConfig syncConfig(FeatureToggleClient featureToggleClient) {
    // SyncConfiguration gets a new EnvironmentConfigurationService of its own. This single
    // SyncConfig is read by the connectors, readers, loaders, sync services and the reaper
    // scheduling below.
    return new SyncConfiguration(featureToggleClient, new EnvironmentConfigurationService());
  }

  @Bean
  public RecordDataSyncRetryConfiguration recordDataSyncRetryConfiguration() {
    // Shared by the write service factory and the bulk-load controller factory.
    return new RecordDataSyncRetryConfigurationImpl();
  }

  @Bean
  public Clock clock() {
    // One UTC clock stamps both writers and the immediate sync service, so all of their times are
    // read in the same zone.
    return Clock.systemUTC();
  }

  /** The shared product metrics collector, also the records' RecordsProductMetricsAggregatedDataCollector. */
  @Bean
  public ProductMetricsAggregatedDataCollector productMetricsRecorder() {
    // Taken from the static getCollector() rather than constructed, so the container does not
    // create this collector.
    return ProductMetricsAggregatedDataCollector.getCollector();
  }

  @Bean
  public SourceTableUrnParser sourceTableUrnParser() {
    // One parser is shared by the configuration comparator, the source validators, the bulk-load
    // controllers and the Sync Records service.
    return new SourceTableUrnParserImpl();
  }

  @Bean
  public RecordAdsExceptionTranslator recordAdsExceptionTranslator(FeatureToggleClient featureToggleClient) {
    // The translator is built with the feature toggles; nearly every loader and sync service below
    // receives this same instance.
    return new RecordAdsExceptionTranslatorImpl(featureToggleClient);
  }

  @Bean
  public ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory(FeatureToggleClient featureToggleClient) {
    // Built with the feature toggles; the Sync Records service and the update-commit observer
    // share it.
    return new ReplicaLoadContextBuilderFactoryImpl(featureToggleClient);
  }

  @Bean
  public LogicalExpressionToBeanConverter logicalExpressionToBeanConverter() {
    // A single converter is used by both the related record filter service and the intermediate
    // query builder inside the id-provider factory.
    return new LogicalExpressionToBeanConverter();
  }

  @Bean
  public SyncFilterExpressionEvaluator syncFilterExpressionEvaluator(RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
      ExpressionContentPolicyValidator expressionContentPolicyValidator, ServiceContextProvider serviceContextProvider,
      ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext) {
    // The content-policy check and the evaluation service are composed inline, with a new
    // SourceFilterExpressionContentPolicy. The same evaluation-context provider is passed to both
    // the inner service and the outer evaluator, so the two read one context source.
    return new SyncFilterExpressionEvaluatorImpl(recordReplicaLoadMetricsLogger,
        new SourceFilterExpressionEvaluatorServiceImpl(expressionContentPolicyValidator, new SourceFilterExpressionContentPolicy(),
            serviceContextProvider, providesRecordSourceFilterEvalContext),
        providesRecordSourceFilterEvalContext);
  }

  @Bean
  public RelatedRecordSyncFilterService relatedRecordSyncFilterService(SyncedDataValidityHelper syncedDataValidityHelper,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator, SpringSecurityContext springSecurityContext,
      ReplicatedRecordTypeLookup replicatedRecordTypeLookup, LogicalExpressionToBeanConverter logicalExpressionToBeanConverter,
      FeatureToggleClient featureToggleClient) {
    // A new ContextSpecificRunnerImpl wraps the security context, so this service has a runner of
    // its own rather than a shared bean.
    return new RelatedRecordSyncFilterServiceImpl(syncedDataValidityHelper, syncFilterExpressionEvaluator,
        new ContextSpecificRunnerImpl(springSecurityContext), replicatedRecordTypeLookup, logicalExpressionToBeanConverter,
        featureToggleClient);
  }

  @Bean
  public ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory(
      RelatedRecordSyncFilterService relatedRecordSyncFilterService) {
    // Wraps the related record filter service; the resulting factory is shared by the reader
    // factory, the write services and the loaders.
    return new ReplicaLoadTargetFieldsProviderFactoryImpl(relatedRecordSyncFilterService);
  }

  @Bean
  public RecordReplicaLoadOperationSupportFactory recordReplicaLoadOperationSupportFactory(
      DataClientSingletonSupplier dataClientSingletonSupplier) {
    // get() runs once here, so this factory keeps the data client that the supplier returned while
    // the bean was built.
    return new RecordAdsReplicaLoadOperationSupportFactory(dataClientSingletonSupplier.get());
  }

  @Bean
  public DataClientReservationSupplier dataClientReservationSupplier(DataClientSingletonSupplier dataClientSingletonSupplier,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator, RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    // Keeps the supplier itself rather than one client, and shares the exception translator and
    // metrics logger with the loaders.
    return new ThreadLocalDataClientReservationSupplier(dataClientSingletonSupplier, recordAdsExceptionTranslator,
        recordReplicaLoadMetricsLogger);
  }

  @Bean
  public ReplicaEventWriter replicaEventWriter(Clock clock, ReplicaLoadEventService replicaLoadEventService) {
    // Event times come from the shared clock; the controllers, the loaders and all three sync
    // services receive this writer.
    return new ReplicaEventWriter(clock, replicaLoadEventService);
  }

  @Bean
  public ReplicaLoadErrorWriter replicaLoadErrorWriter(Clock clock, ReplicaLoadErrorWriteService replicaLoadErrorWriteService) {
    // Errors go through the error write service, timed with the same clock as the event writer.
    return new ReplicaLoadErrorWriter(clock, replicaLoadErrorWriteService);
  }

  /** Sync events (bulk and immediate sync) to the RecordSyncObserver beans. */
  @Bean
  public RecordSyncEventBroadcaster recordSyncEventBroadcaster(
      ObjectProvider<com.torneno.record.service.events.RecordSyncObserver> observers) {
    // orderedStream collects every bean of the given type, sorted by Ordered or @Order, and the
    // list is fixed when the broadcaster is built. The fully qualified type is needed because a
    // different RecordSyncObserver is imported.
    return new RecordSyncEventBroadcaster(observers.orderedStream().collect(Collectors.toList()));
  }

  /** Record type create/update/delete events to the RecordTypeDefinitionEventObserver beans (the sync schedules). */
  @Bean
  public RecordTypeDefinitionEventBroadcaster recordTypeDefinitionEventBroadcaster(
      ObjectProvider<RecordTypeDefinitionEventObserver> observers) {
    // The two observers declared near the end of this class are among those collected here. Any
    // observer bean that itself depended on this broadcaster would form a creation cycle.
    return new RecordTypeDefinitionEventBroadcaster(observers.orderedStream().collect(Collectors.toList()));
  }

  @Bean
  public SyncedRecordTypeProvider syncedRecordTypeProvider() {
    // No collaborators; the full and incremental sync services share this one provider.
    return new SyncedRecordTypeProvider();
  }

  @Bean
  public SyncNemesisProvider syncNemesisProvider() {
    // Shared by the primary-keys loader, the id-provider factory, the data loader factory and
    // immediate sync.
    return new SyncNemesisProvider();
  }

  @Bean
  public RecordReplicaConfigurationComparator recordReplicaConfigurationComparator(SourceTableUrnParser parser,
      FeatureToggleClient toggles) {
    // Built from the URN parser and toggles; the validation supplier and both definition observers
    // use this comparator.
    return new RecordReplicaConfigurationComparatorImpl(parser, toggles);
  }

  @Bean
  public SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier(SourceTableUrnParser parser,
      SourceSystemConnectorFactory<?, ?> connectors, SyncConfig syncConfig, SyncFilterExpressionEvaluator evaluator,
      FeatureToggleClient toggles, ProvidesRecordSourceFilterEvalContext evalContext,
      RecordReplicaConfigurationComparator comparator) {
    // One criteria validator provider is created here and shared by all four source validators.
    TypedValueCriteriaValidatorProvider criteria = new TypedValueCriteriaValidatorProvider();
    // The three specific validators go in a list and the default validator is passed separately.
    // Only the expression validator is built without the evaluation-context provider.
    return new SyncedRecordTypeValidationSupplierImpl(comparator,
        List.of(new RelatedRecordSyncFilterSourceValidator(parser, connectors, syncConfig, evaluator, criteria, toggles, evalContext),
            new RollingSyncRecordTypeSourceValidator(parser, connectors, syncConfig, evaluator, criteria, toggles, evalContext),
            new ExpressionSyncedRecordTypeSourceValidator(parser, connectors, syncConfig, evaluator, criteria, toggles)),
        new DefaultSyncedRecordTypeSourceValidator(parser, connectors, syncConfig, evaluator, criteria, toggles, evalContext));
  }

  @Bean
  public SyncedPrimaryKeysLoader syncedPrimaryKeysLoader(ByIdTransformingSourceReader byIdTransformingSourceReader,
      DataClientSingletonSupplier dataClientSingletonSupplier, RecordReplicaLoadMetricsLogger metricsLogger,
      SyncedRecordsRowCountQuery syncedRecordsRowCountQuery, SourceDataReaderFactory sourceDataReaderFactory,
      SyncConfig syncConfig, SyncNemesisProvider nemesisProvider, RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      SpringSecurityContext springSecurityContext, AdsSyncLockHelper adsSyncLockHelper,
      AdsSyncedPrimaryKeysHelper adsSyncedPrimaryKeysHelper, ImmediateSyncRecordRetryMetricsLogger retryMetricsLogger,
      DataClientReservationSupplier dataClientReservationSupplier) {
    // Takes one client from the supplier now and also keeps the reservation supplier. The record
    // id source field provider is built inline over a new SyncedUserRecordServiceImpl.
    return new AdsSyncedPrimaryKeysLoader(byIdTransformingSourceReader, dataClientSingletonSupplier.get(), metricsLogger,
        syncedRecordsRowCountQuery, sourceDataReaderFactory, syncConfig, nemesisProvider, recordAdsExceptionTranslator,
        springSecurityContext, new RecordIdSourceFieldProviderImpl(new SyncedUserRecordServiceImpl()), adsSyncLockHelper,
        adsSyncedPrimaryKeysHelper, retryMetricsLogger, dataClientReservationSupplier);
  }

  @Bean
  public BulkLoadControllerFactory bulkLoadControllerFactory(SourceDataReaderFactory sourceDataReaderFactory,
      SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory, SourceTableUrnParser sourceTableUrnParser,
      RecordReplicaLoadMetricsLogger metricsLogger, SyncConfig syncConfig, RecordDataSyncRetryConfiguration retryConfig,
      DataClientSingletonSupplier dataClientSingletonSupplier, SyncedRecordTypeValidationSupplier validationSupplier,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator, ReplicaEventWriter replicaEventWriter,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator, ReplicaLoadEventService replicaLoadEventService,
      ProvidesRecordSourceFilterEvalContext evalContext) {
    // The disk space checker is built inline around the client taken from the supplier at this
    // moment; every other argument is a shared bean.
    return new BulkLoadControllerFactoryImpl(sourceDataReaderFactory, sourceSystemConnectorFactory, sourceTableUrnParser,
        metricsLogger, syncConfig, retryConfig, new AdsSyncDiskSpaceChecker(dataClientSingletonSupplier.get()),
        validationSupplier, syncFilterExpressionEvaluator, replicaEventWriter, recordAdsExceptionTranslator,
        replicaLoadEventService, evalContext);
  }

  @Bean
  public BulkLoadIdProviderFactory bulkLoadIdProviderFactory(RecordReplicaLoadMetricsLogger metricsLogger,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator, CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      BulkLoadControllerFactory bulkLoadControllerFactory, RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      SyncConfig syncConfig, SyncedRecordTypeValidationSupplier validationSupplier,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory, DataClientSingletonSupplier dataClientSingletonSupplier,
      AdsFilterService adsFilterService, SupportsReplicatedRecordTypeResolverFactory resolverFactory,
      LogicalExpressionToBeanConverter logicalExpressionToBeanConverter, AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider, RelatedRecordSyncFilterService relatedRecordSyncFilterService,
      WriteServiceFactory writeServiceFactory, ReplicaEventWriter replicaEventWriter, FeatureToggleClient featureToggleClient) {
    // Receives both one client, held inside the new primary key query service, and the supplier
    // itself. The intermediate query builder is composed inline from the filter service, the
    // resolver factory, the converter and the related record sync filter service.
    return new BulkLoadIdProviderFactoryImpl(metricsLogger, recordAdsExceptionTranslator, customFieldEvaluatorFactory,
        bulkLoadControllerFactory, loadOperationSupportFactory, syncConfig, validationSupplier, syncedRecordTypeLifecycleHelper,
        targetFieldsProviderFactory, new PrimaryKeyValueQueryServiceImpl(dataClientSingletonSupplier.get()),
        new RelatedRecordSyncFilterIntermediateQueryBuilder(adsFilterService, resolverFactory, logicalExpressionToBeanConverter,
            relatedRecordSyncFilterService),
        adsSyncLockHelper, nemesisProvider, dataClientSingletonSupplier, relatedRecordSyncFilterService, writeServiceFactory,
        replicaEventWriter, featureToggleClient);
  }

  @Bean
  public RecordTypeDataLoaderFactory recordTypeDataLoaderFactory(RecordReplicaLoadMetricsLogger metricsLogger,
      SyncedPrimaryKeysLoader syncedPrimaryKeysLoader, RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory, BulkLoadControllerFactory bulkLoadControllerFactory,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory, SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier validationSupplier, BulkLoadIdProviderFactory bulkLoadIdProviderFactory,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory, SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      AdsSyncLockHelper adsSyncLockHelper, SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier, ProvidesRecordSourceFilterEvalContext evalContext,
      FeatureToggleClient featureToggleClient, WriteServiceFactory writeServiceFactory, ReplicaEventWriter replicaEventWriter,
      SyncedRecordsRowCountQuery syncedRecordsRowCountQuery) {
    // Takes the primary-keys loader and the id-provider factory built above, plus the same shared
    // collaborators they use; the full sync reaches it through RecordTypeDataLoadService.
    return new RecordTypeDataLoaderFactoryImpl(metricsLogger, syncedPrimaryKeysLoader, recordAdsExceptionTranslator,
        customFieldEvaluatorFactory, bulkLoadControllerFactory, loadOperationSupportFactory, syncConfig, validationSupplier,
        bulkLoadIdProviderFactory, syncedRecordTypeLifecycleHelper, targetFieldsProviderFactory, syncFilterExpressionEvaluator,
        adsSyncLockHelper, nemesisProvider, dataClientSingletonSupplier, evalContext, featureToggleClient, writeServiceFactory,
        replicaEventWriter, syncedRecordsRowCountQuery);
  }

  @Bean
  public RecordTypeDataLoadService recordTypeDataLoadService(RecordTypeDataLoaderFactory recordTypeDataLoaderFactory) {
    // A thin wrapper over the loader factory; the incremental sync service skips it and takes the
    // factory directly.
    return new RecordTypeAdsLoadService(recordTypeDataLoaderFactory);
  }

  /** The full sync service that ReplicaLoadJob runs. */
  @Bean
  @Primary
  public BulkLoadService bulkLoadService(RecordTypeDataLoadService recordTypeDataLoadService,
      SpringSecurityContext springSecurityContext, RecordReplicaLoadMetricsLogger metricsLogger,
      ReplicaEventWriter replicaEventWriter, ReplicaLoadErrorWriter replicaLoadErrorWriter,
      RecordSyncAlertEmailer recordSyncAlertEmailer, RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      ReplicaLoadEventService replicaLoadEventService, SyncedDataValidityHelper syncedDataValidityHelper,
      SyncStatsService syncStatsService, RecordSyncEventBroadcaster recordSyncEventBroadcaster,
      SyncedRecordTypeProvider syncedRecordTypeProvider) {
    // Two BulkLoadService beans exist. @Primary makes this full sync service the one injected by
    // type, so incrementalLoadService must be asked for by name.
    return new BulkLoadServiceImpl(recordTypeDataLoadService, springSecurityContext, metricsLogger, replicaEventWriter,
        replicaLoadErrorWriter, recordSyncAlertEmailer, recordAdsExceptionTranslator, replicaLoadEventService,
        syncedDataValidityHelper, syncStatsService, recordSyncEventBroadcaster, syncedRecordTypeProvider);
  }

  /** The incremental sync service that IncrementalSyncJob runs. */
  @Bean
  public BulkLoadService incrementalLoadService(SpringSecurityContext springSecurityContext,
      ReplicaEventWriter replicaEventWriter, ReplicaLoadErrorWriter replicaLoadErrorWriter,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator, SyncedDataValidityHelper syncedDataValidityHelper,
      RecordTypeDataLoaderFactory recordTypeDataLoaderFactory, SyncedRecordTypeProvider syncedRecordTypeProvider,
      IncrementalSyncValidationChain incrementalSyncValidationChain, ScheduleManager scheduleManager,
      RecordSyncAlertEmailer recordSyncAlertEmailer, RecordReplicaLoadMetricsLogger metricsLogger) {
    // Unlike the full sync service, it takes the loader factory directly and also needs the
    // ScheduleManager and the incremental validation chain.
    return new IncrementalLoadService(springSecurityContext, replicaEventWriter, replicaLoadErrorWriter,
        recordAdsExceptionTranslator, syncedDataValidityHelper, recordTypeDataLoaderFactory, syncedRecordTypeProvider,
        incrementalSyncValidationChain, scheduleManager, recordSyncAlertEmailer, metricsLogger);
  }

  @Bean
  public ImmediateSyncService immediateSyncService(SourceDataReaderFactory sourceDataReaderFactory,
      SyncedPrimaryKeysLoader syncedPrimaryKeysLoader, SpringSecurityContext springSecurityContext,
      SyncNemesisProvider nemesisProvider, SyncConfig syncConfig, SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
      ReplicatedRecordTypeLookup recordTypeLookup, RecordReplicaLoadMetricsLogger metricsLogger,
      ByIdTransformingSourceReader byIdTransformingSourceReader, SyncedDataValidityHelper syncedDataValidityHelper,
      ReplicaEventWriter replicaEventWriter, ReplicaLoadErrorWriter replicaLoadErrorWriter,
      SyncedRecordTypeValidationSupplier validationSupplier, Clock clock, ReplicaLoadEventService replicaLoadEventService,
      RecordSyncAlertEmailer recordSyncAlertEmailer, RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      ImmediateSyncSourceReadRetryHelper retryHelper, ImmediateSyncRecordRetryMetricsLogger retryMetricsLogger,
      AdsSyncLockHelper syncLockHelper, ScheduleManager scheduleManager,
      DataClientReservationSupplier dataClientReservationSupplier, RecordSyncEventBroadcaster recordSyncEventBroadcaster,
      SafeTracer safeTracer) {
    // Only ReplicaInteractionPrometheusMetrics is created for this service alone; the rest are
    // shared beans, among them the primary-keys loader, the reservation supplier and the sync
    // event broadcaster.
    return new ImmediateSyncServiceImpl(sourceDataReaderFactory, syncedPrimaryKeysLoader, springSecurityContext,
        nemesisProvider, syncConfig, syncedRecordsRowCountQuery, recordTypeLookup, new ReplicaInteractionPrometheusMetrics(),
        metricsLogger, byIdTransformingSourceReader, syncedDataValidityHelper, replicaEventWriter, replicaLoadErrorWriter,
        validationSupplier, clock, replicaLoadEventService, recordSyncAlertEmailer, recordAdsExceptionTranslator, retryHelper,
        retryMetricsLogger, syncLockHelper, scheduleManager, dataClientReservationSupplier, recordSyncEventBroadcaster,
        safeTracer);
  }

  @Bean
  public SyncRecordsService syncRecordsService(ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      ImmediateSyncService immediateSyncService, ServiceContextProvider serviceContextProvider,
      SourceTableUrnParser sourceTableUrnParser, SyncedDataValidityHelper syncedDataValidityHelper,
      ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
    // The Sync Records service runs through immediate sync, and also uses the record type lookup,
    // URN parser, validity helper and context builder factory.
    return new SyncRecordsServiceImpl(replicatedRecordTypeLookup, immediateSyncService, serviceContextProvider,
        sourceTableUrnParser, syncedDataValidityHelper, replicaLoadContextBuilderFactory);
  }

  @Bean
  public SourceDataWriterFactory sourceDataWriterFactory(SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory) {
    // One translator is shared by the writer factory and the RDBMS data writer factory it wraps.
    RdbmsExceptionTranslator translator = new RdbmsExceptionTranslator();
    return new SourceDataWriterFactoryImpl(sourceSystemConnectorFactory, translator, new RdbmsDataWriterFactoryImpl(translator));
  }

  @Bean
  public RecordReplicaMetadataDao recordReplicaMetadataDao(DaoContext daoContext) {
    return new RecordReplicaMetadataDaoImpl(daoContext);
  }

  @Bean
  public ReplicaMetadataService replicaMetadataService(RecordReplicaMetadataDao recordReplicaMetadataDao,
      FeatureToggleClient featureToggleClient, DataClientSingletonSupplier dataClientSingletonSupplier) {
    // The metadata cache is created once under the name recordReplicaMetadata and built with the
    // feature toggles. The service also keeps the client taken now and a new
    // SpringTransactionContext from com.torneno.record.transaction.
    return new RecordReplicaMetadataServiceImpl(new SpringTransactionContext(),
        new RecordReplicaMetadataCacheImpl(CacheManager.getInstance().getCacheFactory().createCache("recordReplicaMetadata"),
            featureToggleClient),
        dataClientSingletonSupplier.get(), recordReplicaMetadataDao);
  }

  @Bean
  public AdsJoinIndicesHelper adsJoinIndicesHelper(DataClientSingletonSupplier dataClientSingletonSupplier,
      ReplicaMetadataService replicaMetadataService, ReplicatedRecordTypeLookup replicatedRecordTypeLookup) {
    // Keeps the supplier rather than one client, together with the metadata service and record
    // type lookup.
    return new AdsJoinIndicesHelper(dataClientSingletonSupplier, replicaMetadataService, replicatedRecordTypeLookup);
  }
  /**
   * Schedules the reaper job (ReplicaReaperJob) and SynchronizeAdsJoinIndicesJob, each every
   * conf.recordsSync.reaperIntervalMinutes, once the reaper scheduler has started, when Quartz's
   * tables exist.
   */
  @Bean
  public SchedulerListener reaperJobStarter(@Qualifier("reaperSchedulerFactoryBean") Scheduler reaperScheduler,
      RecordReplicaBackgroundJobScheduler recordReplicaBackgroundJobScheduler, SyncConfig syncConfig)
      throws SchedulerException {
    // This listener acts only in schedulerStarted, which Quartz calls when the scheduler starts.
    // It must therefore be added, below, before the reaper scheduler starts, or neither job is
    // scheduled by it.
    SchedulerListener listener = new SchedulerListenerSupport() {
      @Override
      public void schedulerStarted() {
        try {
          // The reaper job goes first, with the reaper interval and the maximum sync duration. If
          // this call throws, the join-indices job is not scheduled.
          recordReplicaBackgroundJobScheduler.createReaperJob(syncConfig.getSyncReaperInterval(),
              syncConfig.getMaxSyncDuration());
          // storeDurably keeps the job stored even without a trigger. The trigger repeats every
          // getSyncReaperInterval() minutes with no end, so a value of 15 runs the job every
          // fifteen minutes. Passing true replaces any job and trigger already stored under these
          // keys.
          reaperScheduler.scheduleJob(
              JobBuilder.newJob(SynchronizeAdsJoinIndicesJob.class).storeDurably().withIdentity(JOIN_INDICES_JOB_KEY).build(),
              java.util.Set.of(TriggerBuilder.newTrigger().withIdentity(JOIN_INDICES_TRIGGER_KEY)
                  .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever(syncConfig.getSyncReaperInterval())).build()),
              true);
        } catch (Exception e) {
          // A failure from either step is rethrown wrapped, with a message naming both jobs.
          throw new IllegalStateException("Cannot schedule the replica reaper and join indices jobs", e);
        }
      }
    };
    // getListenerManager() may throw SchedulerException, which is why this method declares it.
    reaperScheduler.getListenerManager().addSchedulerListener(listener);
    // Returned as well, so the same listener instance is also a bean in the context.
    return listener;
  }
  /** Syncs a record type again after an update that changes what is synced. */
  @Bean
  public RecordTypeDefinitionEventObserver syncRecordTypeAfterUpdateCommitObserver(
      SyncedDataValidityHelper syncedDataValidityHelper, RecordReplicaConfigurationComparator comparator,
      BulkLoadEnqueuerService bulkLoadEnqueuerService, ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
    // This observer's SpringTransactionContext is com.torneno.common.persistence's, a different
    // class from the one replicaMetadataService uses. It also gets the comparator, the validity
    // helper and BulkLoadEnqueuerService.
    return new SyncRecordTypeAfterUpdateCommitObserver(new com.torneno.common.persistence.SpringTransactionContext(), syncedDataValidityHelper, comparator,
        bulkLoadEnqueuerService, replicaLoadContextBuilderFactory);
  }

  /** Drops and invalidates the synced tables of a record type when it is deleted or its sync changes. */
  @Bean
  public RecordTypeDefinitionEventObserver syncedDataLifecycleRecordTypeObserver(AdsSyncLockHelper adsSyncLockHelper,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper, RecordReplicaConfigurationComparator comparator,
      SyncStatsService syncStatsService) {
    // Built from the sync-lock helper, lifecycle helper, comparator and stats service; the
    // definition broadcaster collects it along with the observer above.
    return new SyncedDataLifecycleRecordTypeObserver(adsSyncLockHelper, syncedRecordTypeLifecycleHelper, comparator,
        syncStatsService);
  }
  /**
   * The sync-lock table of the data service's metadata namespace (one row per synced record type:
   * its sync phase and phase uuid), which every sync reads and moves on; created when absent.
   */
  @Bean
  public TableRef syncLockTable(DataClientSingletonSupplier dataClientSingletonSupplier) {
    // This reference is returned whether the write below creates the table or finds it already
    // there.
    TableRef syncLock = AdsSyncTableRefs.getSyncLockTableRef();
    try {
      // Namespace and table creation go to the data client in a single TxData write.
      dataClientSingletonSupplier.get().write(TxData.add(
          TxData.createNamespace(AdsSyncTableRefs.Namespace.METADATA_NAMESPACE.getValue(), "1"),
          TxData.createTable(syncLock, "phase_uuid",
              List.of(new Column("phase_uuid", Type.String, false, 0), new Column("record_type_uuid", Type.String, false, 0),
                  new Column("phase", Type.Integer, false, 0)),
              List.of("record_type_uuid"), null, false)));
    } catch (AdsUserInputException e) {
      // Only TABLE_EXISTS is swallowed, so a restart after the table already exists proceeds.
      // Comparing from the constant side also copes with a null code. Any other
      // AdsUserInputException code is rethrown, and other exception types are not caught here.
      if (!MemoryStore.TABLE_EXISTS.equals(e.getCode())) {
        throw e;
      }
    }
    return syncLock;
  }
  /** The aggregated write/delete records performance data that PersistRecordsSpringConfig's log records into. */
  @Bean
  public RecordOperationsAggregatedDataCollector recordOperationsAggregatedDataCollector() {
    // Built with no collaborators; everyone who injects it shares this one collector.
    return new RecordOperationsAggregatedDataCollector();
  }
  /**
   * The foreign databases (the source systems' credentials) that the data service may read
   * directly: the MySQL-family and PostgreSQL data sources of the settings file.
   */
  @Bean
  public ExternalDatabaseCredentialsSupplier externalDatabaseCredentialsSupplier() {
    // The extractors and the builders are each listed in the same MySQL-then-PostgreSQL order, so
    // each database family has an entry in both lists. DataSourceConnectionInfoProviderImpl
    // supplies the connection info they work from.
    return new ExternalDatabaseCredentialsSupplier(new DataSourceConnectionInfoProviderImpl(),
        new ExternalDatabaseConnectionPropertiesExtractorFactory(List.of(
            new MySqlExternalDatabaseConnectionPropertiesExtractor(), new PostgresExternalDatabaseConnectionPropertiesExtractor())),
        new ExternalDatabaseBuilderFactory(List.of(new MySqlExternalDatabaseBuilder(), new PostgresExternalDatabaseBuilder())));
  }
}
