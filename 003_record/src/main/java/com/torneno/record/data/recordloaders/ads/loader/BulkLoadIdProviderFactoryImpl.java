/*
 * Holds the shared collaborators for a bulk sync and, on each get call, combines them with the
 * per-load record type, load context and load event to build a new RecordTypeSelectColumnsLoader,
 * returned as the ProvidesIdsForBulkLoad. Everything that varies between loads arrives as get
 * arguments, and the fields are final and set once, so one factory instance can serve any number
 * of loads. The constructor only stores references and calls nothing; no collaborator is used in
 * this class except by being forwarded.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.query.IntermediateTableQueryBuilder;
import com.torneno.record.data.query.PrimaryKeyValueQueryService;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.RelatedRecordSyncFilterService;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.schema.SyncConfig;

public class BulkLoadIdProviderFactoryImpl implements BulkLoadIdProviderFactory {

  /**
   * Every field below is forwarded unchanged to each loader; none is read or invoked here, so one
   * instance of each is shared by all loaders this factory creates.
   */
  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  private final BulkLoadControllerFactory bulkLoadControllerFactory;
  private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
  private final SyncConfig syncConfig;
  private final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
  private final SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper;
  private final ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory;
  /**
   * Declared, and taken by the constructor, before intermediateTableQueryBuilder, but passed to
   * the loader after it; see the call in get.
   */
  private final PrimaryKeyValueQueryService primaryKeyValueQueryService;
  private final IntermediateTableQueryBuilder intermediateTableQueryBuilder;
  private final AdsSyncLockHelper adsSyncLockHelper;
  /**
   * Forwarded as is; the factory never calls get on it itself.
   */
  private final SyncNemesisProvider nemesisProvider;
  private final DataClientSingletonSupplier dataClientSingletonSupplier;
  private final RelatedRecordSyncFilterService relatedRecordSyncFilterService;
  private final WriteServiceFactory adsWriteServiceFactory;
  private final ReplicaEventWriter replicaEventWriter;
  private final FeatureToggleClient featureToggleClient;

  /**
   * Stores all eighteen arguments as given, with no null checks and no other work, so a missing
   * collaborator is not detected at this point.
   */
  public BulkLoadIdProviderFactoryImpl(
      RecordReplicaLoadMetricsLogger metricsLogger,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      BulkLoadControllerFactory bulkLoadControllerFactory,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      PrimaryKeyValueQueryService primaryKeyValueQueryService,
      IntermediateTableQueryBuilder intermediateTableQueryBuilder,
      AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier,
      RelatedRecordSyncFilterService relatedRecordSyncFilterService,
      WriteServiceFactory adsWriteServiceFactory,
      ReplicaEventWriter replicaEventWriter,
      FeatureToggleClient featureToggleClient) {
    this.metricsLogger = metricsLogger;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.bulkLoadControllerFactory = bulkLoadControllerFactory;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
    this.syncConfig = syncConfig;
    this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
    this.syncedRecordTypeLifecycleHelper = syncedRecordTypeLifecycleHelper;
    this.replicaLoadTargetFieldsProviderFactory = replicaLoadTargetFieldsProviderFactory;
    this.primaryKeyValueQueryService = primaryKeyValueQueryService;
    this.intermediateTableQueryBuilder = intermediateTableQueryBuilder;
    this.adsSyncLockHelper = adsSyncLockHelper;
    this.nemesisProvider = nemesisProvider;
    this.dataClientSingletonSupplier = dataClientSingletonSupplier;
    this.relatedRecordSyncFilterService = relatedRecordSyncFilterService;
    this.adsWriteServiceFactory = adsWriteServiceFactory;
    this.replicaEventWriter = replicaEventWriter;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Builds a new loader on every call rather than caching one, so no loader instance is reused
   * across calls, even for the same record type.
   */
  @Override
  public ProvidesIdsForBulkLoad get(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent loadEvent) {
    // The argument order differs from this class's constructor: the three per-load values come
    // right after syncedRecordTypeValidationSupplier, and intermediateTableQueryBuilder comes
    // before primaryKeyValueQueryService. Several parameters may share a type, so reordering must
    // follow the loader's own parameter list, not this one.
    return new RecordTypeSelectColumnsLoader(
        metricsLogger,
        recordAdsExceptionTranslator,
        customFieldEvaluatorFactory,
        bulkLoadControllerFactory,
        loadOperationSupportFactory,
        syncConfig,
        syncedRecordTypeValidationSupplier,
        recordTypeDefinition,
        replicaLoadContext,
        loadEvent,
        syncedRecordTypeLifecycleHelper,
        replicaLoadTargetFieldsProviderFactory,
        intermediateTableQueryBuilder,
        primaryKeyValueQueryService,
        adsSyncLockHelper,
        nemesisProvider,
        dataClientSingletonSupplier,
        relatedRecordSyncFilterService,
        adsWriteServiceFactory,
        replicaEventWriter,
        featureToggleClient);
  }
}
