/*
 * Wires the record-write path. It defines named feature toggles, builds the mutation and event
 * validators and the event generator, and composes them into the write service and the
 * version-specific behavior factory. Data moves down a chain of beans: the aggregated data
 * collector feeds the performance log, the performance log and several lookups feed
 * RecordWriteService, and that service joins the events validator and event generator in
 * VersionSpecificBehaviorFactory. Three collaborators come from lazily injected fields instead of
 * bean method parameters. One expression function is published through a FunctionSupplier.
 */
package com.torneno.record.persist;

import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.record.activity.RecordMutationActivityValidator;
import com.torneno.record.activity.RecordMutationActivityValidatorImpl;
import com.torneno.record.activity.VersionSpecificBehaviorFactory;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.functions.WriteRecordsSmartServiceLatestVersion;
import com.torneno.record.metrics.RecordReplicaMetricsSpringConfig;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.persist.monitoring.RecordOperationsAggregatedDataCollector;
import com.torneno.record.persist.monitoring.RecordOperationsPerformanceLog;
import com.torneno.record.service.ImmediateSyncService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SourceUuidToRecordTypeIdLookup;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.mutate.RecordEventGenerator;
import com.torneno.record.service.mutate.RecordEventGeneratorImpl;
import com.torneno.record.service.mutate.RecordEventsValidator;
import com.torneno.record.service.mutate.RecordEventsValidatorImpl;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.service.mutate.RecordWriteServiceImpl;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceDataWriterFactory;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({ RecordReplicaMetricsSpringConfig.class })
public class PersistRecordsSpringConfig {

  // Because of @Lazy, Spring injects a proxy here and resolves the real lookup only on its first
  // method call; recordWriteService passes this field, not a bean parameter, to the write service.
  @Autowired
  @Lazy
  private SourceUuidToRecordTypeIdLookup rdbmsSourceUuidToRecordTypeIdLookup;

  // Also a lazy proxy, and it is handed only to the performance log constructor, so the collector
  // bean is resolved when the log first calls it.
  @Autowired
  @Lazy
  private RecordOperationsAggregatedDataCollector recordOperationsAggregatedDataCollector;

  // Lazy proxy read only by recordEventsValidator; versionSpecificBehaviorFactory takes its toggle
  // client as a bean parameter instead of this field.
  @Autowired
  @Lazy
  private FeatureToggleClient featureToggleClient;

  // Each toggle bean pairs a string key with the flag true; the keys are plain strings, so
  // changing one names a different toggle.
  @Bean
  FeatureToggleDefinition featurePersistRecordsWrites() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.writes", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsDeletes() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.deletes", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsRdbmsSequences() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.rdbmsSequences", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsOnlyChanges() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.onlyChanges", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRelatedRecordsWrites() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.relatedRecords.writes", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRelatedRecordsDeletes() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.relatedRecords.deletes", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRelatedRecordsWritesWithEvents() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.relatedRecords.events", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRelatedRecordsIgnoreValidations() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.relatedRecords.ignoreValidations", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsOutputIncludesAllFields() {
    return new FeatureToggleDefinition("ae.records-data-sync.persistRecords.relatedRecords.outputIncludesAllFields",
        true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsEventsRecordSpecificFieldValues() {
    // This key and the two after it use the ae.records-and-persistence prefix instead of the
    // ae.records-data-sync prefix used by the keys above.
    return new FeatureToggleDefinition("ae.records-and-persistence.persistRecords.relatedRecords.events.recordSpecificFieldValues",
        true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRelatedRecordsUkRelationshipSupport() {
    return new FeatureToggleDefinition("ae.records-and-persistence.persistRecords.relatedRecords.ukRelationshipSupport", true);
  }

  @Bean
  FeatureToggleDefinition featurePersistRecordsWriteMultipleBaseRecordTypes() {
    return new FeatureToggleDefinition("ae.records-and-persistence.persistRecords.writeMultipleBaseRecordTypes", true);
  }

  // Both validators take the same record type lookup, validity helper and sync config; the events
  // validator below also gets the URN parser and the lazy toggle client field.
  @Bean
  RecordMutationActivityValidator recordMutationActivityValidator(ReplicatedRecordTypeLookup recordTypeLookup,
      SyncedDataValidityHelper syncedDataValidityHelper,
      SyncConfig syncConfig) {
    return new RecordMutationActivityValidatorImpl(recordTypeLookup, syncedDataValidityHelper, syncConfig);
  }

  @Bean
  RecordEventsValidator recordEventsValidator(ReplicatedRecordTypeLookup recordTypeLookup,
      SyncedDataValidityHelper syncedDataValidityHelper,
      SyncConfig syncConfig,
      SourceTableUrnParser sourceTableUrnParser) {
    return new RecordEventsValidatorImpl(recordTypeLookup, syncedDataValidityHelper, syncConfig, sourceTableUrnParser,
        featureToggleClient);
  }

  // Building event records needs only the record map factory.
  @Bean
  RecordEventGenerator recordEventGenerator(RecordMapFactory recordMapFactory) {
    return new RecordEventGeneratorImpl(recordMapFactory);
  }

  //Persist Records - Performance Log and Aggregated Data Collector
  @Bean
  public RecordOperationsPerformanceLog persistRecordsPerformanceLog() {
    // Gets the lazy collector proxy from the field above; Spring then passes this singleton into
    // recordWriteService by matching its RecordOperationsPerformanceLog type.
    return new RecordOperationsPerformanceLog(recordOperationsAggregatedDataCollector);
  }

  @Bean
  public RecordWriteService recordWriteService(SourceDataWriterFactory sourceDataWriterFactory,
      ReplicatedRecordTypeLookup recordTypeLookup,
      ImmediateSyncService immediateSyncService,
      SpringSecurityContext springSecurityContext,
      SyncConfig syncConfig,
      FeatureTogglesProvider featureTogglesProvider,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      RecordOperationsPerformanceLog recordOperationsPerformanceLog,
      ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory,
      DataClientReservationSupplier dataClientReservationSupplier) {
    // Arguments are positional and must follow the RecordWriteServiceImpl constructor order; the
    // lazy rdbmsSourceUuidToRecordTypeIdLookup field goes fourth, between the immediate sync
    // service and the security context, and is not among the method's parameters.
    return new RecordWriteServiceImpl(sourceDataWriterFactory,
        recordTypeLookup,
        immediateSyncService,
        rdbmsSourceUuidToRecordTypeIdLookup,
        springSecurityContext,
        syncConfig,
        featureTogglesProvider,
        syncedRecordTypeValidationSupplier,
        recordOperationsPerformanceLog,
        replicaLoadContextBuilderFactory,
        dataClientReservationSupplier);
  }

  @Bean
  public VersionSpecificBehaviorFactory versionSpecificBehaviorFactory(ReplicatedRecordTypeLookup recordTypeLookup,
      SyncedDataValidityHelper syncedDataValidityHelper,
      SourceTableUrnParser sourceTableUrnParser,
      RecordWriteService recordWriteService,
      RecordEventsValidator recordEventsValidator,
      RecordEventGenerator recordEventGenerator,
      FeatureToggleClient featureToggleClient,
      SyncConfig syncConfig,
      SourceDataReaderFactory sourceDataReaderFactory,
      SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      RecordWriteMetricsLogger recordWriteMetricsLogger) {
    // Takes the RecordWriteService built above along with the events validator and event
    // generator, which makes this factory the last bean in this file's chain; its eleven arguments
    // must stay in constructor order.
    return new VersionSpecificBehaviorFactory(recordTypeLookup,
        syncedDataValidityHelper,
        sourceTableUrnParser,
        recordWriteService,
        recordEventsValidator,
        recordEventGenerator,
        featureToggleClient,
        syncConfig,
        sourceDataReaderFactory,
        syncedRecordTypeValidationSupplier,
        recordWriteMetricsLogger);
  }

  @Bean
  FunctionSupplier persistRecordsSpringConfigFunctions() {
    // The map has one entry, keyed by WriteRecordsSmartServiceLatestVersion.FN_ID; Guava's builder
    // throws IllegalArgumentException at build() if a later put reuses a key that is already
    // there.
    final ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function> builder()
        .put(WriteRecordsSmartServiceLatestVersion.FN_ID, new WriteRecordsSmartServiceLatestVersion())
        .build();
    return new FunctionSupplier(functions);
  }
}
