/*
 * Chooses and builds the data loader for one synced record type, based on how the type's stored
 * source filter expression evaluates. The private findSourceFilterType evaluates the filter and
 * reduces it to a RelatedRecordSyncFilterType. get uses that value to pick one of two loaders.
 * With no related record sync filter it builds a RecordTypeAllColumnsDataLoader; otherwise it
 * builds a RecordTypeRelatedRecordSourceFilterDataLoader, but only when a feature toggle allows
 * it. The injected collaborators are held unchanged and passed through to whichever loader is
 * built, together with the per-call record type, load context and load event.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.SyncedPrimaryKeysLoader;
import com.torneno.record.data.recordloaders.SyncedRecordTypeLifecycleHelper;
import com.torneno.record.data.recordloaders.ads.AdsSyncLockHelper;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.recordloaders.ads.loader.RecordTypeRelatedRecordSourceFilterDataLoader.RelatedRecordSyncFilterType;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.write.WriteServiceFactory;
import com.torneno.record.datasync.error.InvalidRelatedRecordSyncFilter;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;

import java.util.List;
import java.util.Optional;

/**
 * Holds no per-sync state, so each get call returns a new loader bound to the arguments of that
 * call.
 */
public class RecordTypeDataLoaderFactoryImpl implements RecordTypeDataLoaderFactory {

  private static final LoggerProvider LOG = LoggerProvider.get(RecordTypeDataLoaderFactoryImpl.class);

  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final SyncedPrimaryKeysLoader syncedPrimaryKeysLoader;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  private final BulkLoadControllerFactory bulkLoadControllerFactory;
  private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
  private final SyncConfig syncConfig;
  private final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
  /**
   * Passed only to the related-record loader, which uses it to fetch the primary keys it bulk
   * loads.
   */
  private final BulkLoadIdProviderFactory bulkLoadIdProviderFactory;
  private final SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper;
  private final ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory;
  private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
  private final AdsSyncLockHelper adsSyncLockHelper;
  private final SyncNemesisProvider nemesisProvider;
  private final DataClientSingletonSupplier dataClientSingletonSupplier;
  private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;
  private final FeatureToggleClient featureToggleClient;
  private final WriteServiceFactory adsWriteServiceFactory;
  private final ReplicaEventWriter replicaEventWriter;
  /**
   * Passed only to the all-columns loader; the related-record loader is built without it.
   */
  private final SyncedRecordsRowCountQuery syncedRecordsRowCountQuery;

  public RecordTypeDataLoaderFactoryImpl(
      RecordReplicaLoadMetricsLogger metricsLogger,
      SyncedPrimaryKeysLoader syncedPrimaryKeysLoader,
      RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      BulkLoadControllerFactory bulkLoadControllerFactory,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      SyncConfig syncConfig,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      BulkLoadIdProviderFactory bulkLoadIdProviderFactory,
      SyncedRecordTypeLifecycleHelper syncedRecordTypeLifecycleHelper,
      ReplicaLoadTargetFieldsProviderFactory replicaLoadTargetFieldsProviderFactory,
      SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      AdsSyncLockHelper adsSyncLockHelper,
      SyncNemesisProvider nemesisProvider,
      DataClientSingletonSupplier dataClientSingletonSupplier,
      ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext,
      FeatureToggleClient featureToggleClient,
      WriteServiceFactory adsWriteServiceFactory,
      ReplicaEventWriter replicaEventWriter,
      SyncedRecordsRowCountQuery syncedRecordsRowCountQuery) {

    this.metricsLogger = metricsLogger;
    this.syncedPrimaryKeysLoader = syncedPrimaryKeysLoader;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.bulkLoadControllerFactory = bulkLoadControllerFactory;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
    this.syncConfig = syncConfig;
    this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
    this.bulkLoadIdProviderFactory = bulkLoadIdProviderFactory;
    this.syncedRecordTypeLifecycleHelper = syncedRecordTypeLifecycleHelper;
    this.replicaLoadTargetFieldsProviderFactory = replicaLoadTargetFieldsProviderFactory;
    this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
    this.adsSyncLockHelper = adsSyncLockHelper;
    this.nemesisProvider = nemesisProvider;
    this.dataClientSingletonSupplier = dataClientSingletonSupplier;
    this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    this.featureToggleClient = featureToggleClient;
    this.adsWriteServiceFactory = adsWriteServiceFactory;
    this.replicaEventWriter = replicaEventWriter;
    this.syncedRecordsRowCountQuery = syncedRecordsRowCountQuery;
  }

  /**
   * Always evaluates the source filter first, so a type without a related record sync filter gets
   * the all-columns loader whatever the feature toggle says. The toggle is read only when a filter
   * is found. When the toggle is off, the call throws InvalidRelatedRecordSyncFilter instead of
   * falling back to the all-columns loader. When it is on, the computed filter type is passed into
   * the new loader for its metrics.
   */
  @Override
  public RecordTypeDataLoader get(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent loadEvent) {

    RelatedRecordSyncFilterType relatedRecordSyncFilterType = findSourceFilterType(recordTypeDefinition);
    if (RelatedRecordSyncFilterType.NONE.equals(relatedRecordSyncFilterType)) {
      return new RecordTypeAllColumnsDataLoader(
          metricsLogger,
          syncedPrimaryKeysLoader,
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
          adsSyncLockHelper,
          nemesisProvider,
          dataClientSingletonSupplier,
          adsWriteServiceFactory,
          replicaEventWriter,
          syncedRecordsRowCountQuery,
          featureToggleClient);
    } else if (!featureToggleClient.isFeatureEnabled("ae.scale-up-sync.relatedRecordSyncFiltersEnabled")) {
      throw new InvalidRelatedRecordSyncFilter();
    } else {
      // Logs only the record type UUID, through the non-sensitive logger.
      LOG.nonSensitive().info(RecordLoaderLoggingString.USING_RELATED_RECORD_SYNC_FILTER,
          new Object[]{recordTypeDefinition.getUuid()});
      return new RecordTypeRelatedRecordSourceFilterDataLoader(
          metricsLogger,
          syncedPrimaryKeysLoader,
          recordAdsExceptionTranslator,
          customFieldEvaluatorFactory,
          bulkLoadControllerFactory,
          loadOperationSupportFactory,
          syncConfig,
          syncedRecordTypeValidationSupplier,
          recordTypeDefinition,
          replicaLoadContext,
          loadEvent,
          bulkLoadIdProviderFactory,
          syncedRecordTypeLifecycleHelper,
          replicaLoadTargetFieldsProviderFactory,
          adsSyncLockHelper,
          nemesisProvider,
          dataClientSingletonSupplier,
          relatedRecordSyncFilterType,
          adsWriteServiceFactory,
          replicaEventWriter,
          featureToggleClient);
    }
  }

  /**
   * Turns the record type's source filter into one of three categories by evaluating it in a
   * script context that binds the record type. An absent evaluator result means NONE. Otherwise
   * the category depends only on the first returned filter's logical expression list: empty gives
   * INHERIT_WITH_NO_RELATED_FIELDS, and non-empty gives INHERIT_WITH_RELATED_FIELDS.
   */
  private RelatedRecordSyncFilterType findSourceFilterType(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    // The expression is wrapped in the STORED transformation state, because the value read from
    // the source configuration is the stored form of the filter.
    Expression expression = Expression.of(recordTypeDefinition.getSourceConfiguration().getSourceFilterExpr(),
        ExpressionTransformationState.STORED);
    // Uses the variant of the evaluator that handles exceptions, so an empty Optional here covers
    // both "no related record filter configured" and any case the evaluator handles by returning
    // empty.
    Optional<List<RelatedRecordSyncFilter>> filters = syncFilterExpressionEvaluator.getRelatedRecordSyncFilterConfigsWithExceptionHandling(
        expression,
        providesRecordSourceFilterEvalContext.getAppianScriptContextWithRecordTypeBinding(recordTypeDefinition));
    if (!filters.isPresent()) {
      return RelatedRecordSyncFilterType.NONE;
    }

    // Example: a first filter whose list holds one filter entry is classed
    // INHERIT_WITH_RELATED_FIELDS; a first filter whose list is empty is classed
    // INHERIT_WITH_NO_RELATED_FIELDS. Filters after the first are not inspected.
    List<Object> logicalExpression = filters.get().get(0).getLogicalExpression().getLogicalExpressionOrFilterOrSearch();
    return logicalExpression.isEmpty()
        ? RelatedRecordSyncFilterType.INHERIT_WITH_NO_RELATED_FIELDS
        : RelatedRecordSyncFilterType.INHERIT_WITH_RELATED_FIELDS;
  }

}
