/*
 * Writes record upserts and deletes to one record source, then immediately syncs the changed
 * record IDs into the replicas. writeRecords times the whole operation and logs success or
 * failure. The inner path claims a data client reservation, takes the source from the first record
 * type, writes through a SourceDataWriter, and turns failures into source write exceptions tagged
 * with that source. It then builds one load update per record type, copies each update onto other
 * record types mapped to the same source UUID, and merges any overlap. Loads run in batches only
 * when a feature toggle is on and the changed-row count exceeds the configured per-transaction
 * maximum; failures in the copied loads are logged, not thrown.
 */
package com.torneno.record.service.mutate;

import com.appian.data.client.Reservation;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataMutation;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.persist.SourceDataWriter;
import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.record.data.persist.error.TriggerReorderingException;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.data.recordloaders.ads.reservation.ReservationSource;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.persist.monitoring.RecordOperationsPerformanceLog;
import com.torneno.record.service.ImmediateSyncService;
import com.torneno.record.service.RecordDataLoadUpdate;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SourceUuidToRecordTypeIdLookup;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataWriterFactory;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class RecordWriteServiceImpl implements RecordWriteService {

  private static final LoggerProvider LOG = LoggerProvider.get(RecordWriteServiceImpl.class);

  private final SourceDataWriterFactory sourceDataWriterFactory;
  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final ImmediateSyncService immediateSyncService;
  private final SourceUuidToRecordTypeIdLookup sourceUuidToRecordTypeIdLookup;
  private final SpringSecurityContext springSecurityContext;
  private final SyncConfig syncConfig;
  private final FeatureTogglesProvider featureTogglesProvider;
  private final SyncedRecordTypeValidationSupplier syncedRecordTypeSourceValidatorSupplier;
  private final RecordOperationsPerformanceLog recordOperationsPerformanceLog;
  private final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;
  private final DataClientReservationSupplier dataClientReservationSupplier;

  public RecordWriteServiceImpl(SourceDataWriterFactory sourceDataWriterFactory, ReplicatedRecordTypeLookup recordTypeLookup,
      ImmediateSyncService immediateSyncService, SourceUuidToRecordTypeIdLookup sourceUuidToRecordTypeIdLookup, SpringSecurityContext springSecurityContext,
      SyncConfig syncConfig, FeatureTogglesProvider featureTogglesProvider, SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
      RecordOperationsPerformanceLog recordOperationsPerformanceLog, ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory,
      DataClientReservationSupplier dataClientReservationSupplier) {
    this.sourceDataWriterFactory = sourceDataWriterFactory;
    this.recordTypeLookup = recordTypeLookup;
    this.immediateSyncService = immediateSyncService;
    this.sourceUuidToRecordTypeIdLookup = sourceUuidToRecordTypeIdLookup;
    this.springSecurityContext = springSecurityContext;
    this.syncConfig = syncConfig;
    this.featureTogglesProvider = featureTogglesProvider;
    this.syncedRecordTypeSourceValidatorSupplier = syncedRecordTypeValidationSupplier;
    this.recordOperationsPerformanceLog = recordOperationsPerformanceLog;
    this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
    this.dataClientReservationSupplier = dataClientReservationSupplier;
  }

  /**
   * Delete record rows and insert record rows into this source. Then, immediately sync the updates to the user DB.
   * Logs metrics after capturing all durations.
   *
   * @param upserts          If non-empty, upsert these rows into the source.
   * @param deletes          If non-empty, delete these rows from the source.
   * @param recordTypesByUuid The set of {@link SupportsReadOnlyReplicatedRecordType}s to immediately sync, keyed by their uuid, *after* updating the source.
   */
  @Override
  public Optional<RecordUpdateServiceResult> writeRecords(List<RecordDataUpsert> upserts,
                                                          List<RecordDataDelete> deletes,
                                                          Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
                                                          RecordWriteContext context,
                                                          MutableMetrics metrics) {
    try {
      Optional<RecordUpdateServiceResult> result =
          metrics.captureTotalDuration(() -> writeRecordsInner(upserts, deletes, recordTypesByUuid, context, metrics));
      // The success entry is written only after captureTotalDuration returns, so the logged
      // metrics already hold the total duration and every inner duration captured during the
      // write.
      recordOperationsPerformanceLog.recordData(context, metrics, true);
      return result;
    } catch (RuntimeException exception) {
      // Any RuntimeException from the write or the sync is logged as a failure with whatever
      // metrics were captured so far, then rethrown unchanged to the caller.
      recordOperationsPerformanceLog.recordData(context, metrics, false);
      throw exception;
    }
  }

  /**
   * Claims a data client reservation for the duration of the write and the immediate sync.
   */
  private Optional<RecordUpdateServiceResult> writeRecordsInner(List<RecordDataUpsert> upserts,
                                                                List<RecordDataDelete> deletes,
                                                                Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
                                                                RecordWriteContext context,
                                                                MutableMetrics metrics) {
    // Try-with-resources closes the reservation only after both the source write and the immediate
    // sync have finished, including when either throws. The same reservation is passed down into
    // the replica load context.
    try (Reservation reservation = dataClientReservationSupplier.claim(ReservationSource.WRITE_RECORDS)) {
      return writeRecordsInnerWithReservation(upserts, deletes, recordTypesByUuid, context, metrics, reservation);
    }
  }

  /**
   * Delete record rows and insert record rows into this source. Then, immediately sync the updates to the user DB.
   */
  private Optional<RecordUpdateServiceResult> writeRecordsInnerWithReservation(List<RecordDataUpsert> upserts,
                                                                               List<RecordDataDelete> deletes,
                                                                               Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
                                                                               RecordWriteContext context,
                                                                               MutableMetrics metrics,
                                                                               Reservation reservation) {
    final ReadOnlyRecordSource recordSource;
    final SourceDataWriter sourceDataWriter;
    // Failures here come before any write. An empty record type map (from chooseRecordSource) or a
    // failure creating the writer is translated, but it is not tagged with a source, because
    // recordSource or sourceDataWriter may not be assigned yet.
    try {
      recordSource = chooseRecordSource(recordTypesByUuid);
      sourceDataWriter = sourceDataWriterFactory.getSourceDataWriter(recordSource, context, syncConfig);
    } catch (RuntimeException exception) {
      throw RecordMutationSourceSchemaValidator.translateToSourceWriteException(exception);
    }

    try {
      writeToSource(upserts, deletes, sourceDataWriter, metrics);
    } catch (TriggerReorderingException e) {
      e.setRecordSource(recordSource, sourceDataWriter.getSourceName());
      throw e;
    } catch (RuntimeException exception) {
      // Only a RecordSourceWriteException thrown by the schema check is tagged with the source and
      // rethrown from this block; the caught exception itself is not rethrown here.
      try {
        // checkForSchemaMismatch throws if it detects a schema mismatch; otherwise, this will finish
        RecordMutationSourceSchemaValidator.checkForSchemaMismatch(
            syncedRecordTypeSourceValidatorSupplier,
            new ArrayList<>(recordTypesByUuid.values()),
            exception);
      } catch (RecordSourceWriteException translatedException) {
        translatedException.setRecordSource(recordSource, sourceDataWriter.getSourceName());
        throw translatedException;
      }
    }

    // writeToSource has already been called with the empty lists; only the immediate sync is
    // skipped, so the caller gets an empty Optional instead of a result.
    if (upserts.isEmpty() && deletes.isEmpty()) {
      return Optional.empty();
    }

    final RecordUpdateServiceResult updateServiceResult;
    try {
      // Upserts and deletes go into one list because the sync only needs the changed record IDs
      // per record type, not the kind of change.
      final List<RecordDataMutation> mutations = Stream.concat(upserts.stream(), deletes.stream())
          .collect(Collectors.toList());
      updateServiceResult = timeAndLoadImmediateSyncUpdates(
          mutations,
          context.getSourceWriteOrigin(),
          recordTypesByUuid,
          metrics,
          recordSource,
          sourceDataWriter.getSourceName(),
          reservation);
    } catch (RuntimeException exception) {
      // Translate the failure and tag it with the record source before rethrowing
      RecordSourceWriteException translatedException = RecordMutationSourceSchemaValidator.translateToSourceWriteException(exception);
      translatedException.setRecordSource(recordSource, sourceDataWriter.getSourceName());
      throw translatedException;
    }
    return Optional.of(updateServiceResult);
  }

  private void writeToSource(List<RecordDataUpsert> upserts,
                             List<RecordDataDelete> deletes,
                             SourceDataWriter sourceDataWriter,
                             MutableMetrics metrics) {
    // The write runs inside the write-to-source timer, and the writer also gets the metrics object
    // so it can record its own figures.
    metrics.captureWriteToSourceDuration(
        () -> sourceDataWriter.write(upserts, deletes, metrics));
  }

  private List<? extends SupportsReadOnlyReplicatedRecordType> lookupRecordTypesAsAdmin(Set<Long> ids) {
    // The lookup runs through runAsAdmin instead of under the calling user's context. It is used
    // to fetch the other record types that share a source.
    return springSecurityContext.runAsAdmin(() -> recordTypeLookup.getByIds_readOnly(ids));
  }

  /**
   * Time {@link #loadImmediateSyncUpdates(List, ReplicaSourceWriteOrigin, Map, ReadOnlyRecordSource, String, Reservation)} from the outside.
   */
  private RecordUpdateServiceResult timeAndLoadImmediateSyncUpdates(List<RecordDataMutation> mutations,
                                                                    ReplicaSourceWriteOrigin sourceWriteOrigin,
                                                                    Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
                                                                    MutableMetrics metrics,
                                                                    ReadOnlyRecordSource recordSource,
                                                                    String sourceTypeName,
                                                                    Reservation reservation) {
    // The timer wraps the whole load, so the immediate-sync duration includes loading the copied
    // updates for other record types as well as the primary ones.
    return metrics.captureImmediateSyncDuration(() -> loadImmediateSyncUpdates(
        mutations,
        sourceWriteOrigin,
        recordTypesByUuid,
        recordSource,
        sourceTypeName,
        reservation));
  }

  private RecordUpdateServiceResult loadImmediateSyncUpdates(List<RecordDataMutation> mutations,
                                                             ReplicaSourceWriteOrigin sourceWriteOrigin,
                                                             Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid,
                                                             ReadOnlyRecordSource recordSource,
                                                             String sourceTypeName,
                                                             Reservation reservation) {
    // Example: mutations for type A with IDs 1, 2, 2 and for type B with ID 1 give {A: {1, 2}, B:
    // {1}}. Duplicate IDs collapse into one entry.
    final Map<String, Set<Object>> changedIdsByRecordTypeUuid = changedIds(mutations);

    // Only record types present in recordTypesByUuid that also have changed IDs get an update. For
    // example, map keys {A, C} and changed IDs for {A, B} yield one update, for A; B's changes are
    // dropped here.
    List<RecordDataLoadUpdate> updates = recordTypesByUuid.keySet().stream()
            .map(recordTypeUuid -> changedIdsByRecordTypeUuid.get(recordTypeUuid) == null ?
                null :
                new RecordDataLoadUpdate(recordTypesByUuid.get(recordTypeUuid), changedIdsByRecordTypeUuid.get(recordTypeUuid))
            ).filter(Objects::nonNull).collect(Collectors.toList());

    // Left holds the primary updates, with any copied changes for the same record type merged in.
    // Right holds the copies for record types that had no primary update.
    final Pair<List<RecordDataLoadUpdate>, List<RecordDataLoadUpdate>> updatesAndAdditionalUpdates = generateAdditionalUpdates(updates);
    updates = updatesAndAdditionalUpdates.getLeft();
    final List<RecordDataLoadUpdate> additionalUpdates = updatesAndAdditionalUpdates.getRight();

    final RecordUpdateServiceResult updateServiceResult;
    // One load context, marked as a source-write load with the same reservation, serves both the
    // primary load and the later load of the copied updates.
    final ReplicaLoadContext loadContext = replicaLoadContextBuilderFactory.create()
            .cause(ReplicaLoadCause.SOURCE_WRITE)
            .sourceWriteOrigin(sourceWriteOrigin)
            .recordSource(recordSource)
            .sourceTypeName(sourceTypeName)
            .reservation(reservation)
            .build();
    // The returned result comes only from the primary updates; the result of loading the copied
    // updates is not kept.
    if (shouldBatchUpdates(updates)) {
      updateServiceResult = immediateSyncService.loadUpdatesWithBatches(
          updates,
          loadContext);
    } else {
      updateServiceResult = immediateSyncService.loadUpdatesWithoutBatches(
          updates,
          loadContext);
    }
    // This runs after the primary load, and its failures are only logged, so an error here never
    // changes the returned result.
    loadAdditionalUpdates(additionalUpdates, loadContext);
    return updateServiceResult;
  }

  private Pair<List<RecordDataLoadUpdate>, List<RecordDataLoadUpdate>> generateAdditionalUpdates(List<RecordDataLoadUpdate> updates) {
    // combine duplicate updates, additionalMappedRecordTypes should not have an entry for record types with updates
    // already, but generating additional updates for duplicate record types may create multiple updates for the same
    // record type, so we should use a merge function to make sure those are combined
    ArrayList<RecordDataLoadUpdate> additionalUpdates = new ArrayList<>(updates.stream()
            .flatMap(this::duplicateUpdateForAllRecordTypesMappedToSameSource)
            .collect(Collectors.toMap(update -> update.getRecordTypeDef().getUuid(), Function.identity(),
                    (left, right) -> new RecordDataLoadUpdate(left.getRecordTypeDef(), Sets.union(left.getChangedIds(), right.getChangedIds()))))
            .values());

    // With no record types sharing a source, the primary updates and the empty list are returned
    // unchanged.
    if (!additionalUpdates.isEmpty()) {
      // combine updates that exist in both updates and additional updates so as to avoid processing duplicate updates
      Map<Long, List<RecordDataLoadUpdate>> additionalUpdatesByRecordTypeId = additionalUpdates.stream()
              .collect(Collectors.groupingBy(update -> update.getRecordTypeDef().getId()));
      // Continuing the example, A becomes {1,2} and B becomes {1,2}, each merged with its copy by
      // record type id, and only C{1,2} is left as an additional update.
      List<RecordDataLoadUpdate> coalescedUpdates = updates.stream().map(update -> {
        Long id = update.getRecordTypeDef().getId();
        if (additionalUpdatesByRecordTypeId.containsKey(id)) {
          Set<Object> changedIdsForRecordTypeId = additionalUpdatesByRecordTypeId.get(id).stream().flatMap(
              addlUpdate -> addlUpdate.getChangedIds().stream()).collect(Collectors.toSet());
          // Removing the entry makes sure a record type merged into a primary update is not loaded
          // a second time as an additional update.
          additionalUpdatesByRecordTypeId.remove(id);
          return new RecordDataLoadUpdate(update.getRecordTypeDef(), Sets.union(update.getChangedIds(), changedIdsForRecordTypeId));
        }
        return update;
      }).collect(Collectors.toList());
      List<RecordDataLoadUpdate> remainingAdditionalUpdates = additionalUpdatesByRecordTypeId.entrySet().stream().flatMap(
          entry -> entry.getValue().stream()).collect(Collectors.toList());
      return Pair.of(coalescedUpdates, remainingAdditionalUpdates);
    }
    return Pair.of(updates, additionalUpdates);
  }

  private Stream<RecordDataLoadUpdate> duplicateUpdateForAllRecordTypesMappedToSameSource(RecordDataLoadUpdate update) {
    // The IDs are copied into a HashSet so that removing the update's own id does not change the
    // collection returned by the lookup.
    Set<Long> additionalMappedRecordTypeIds =
            new HashSet<>(sourceUuidToRecordTypeIdLookup.getRecordTypeIdsBySourceUuid(
                    update.getRecordTypeDef().getSourceConfiguration().getSourceUuid()));
    // The update's own record type is removed so the update is not copied onto itself.
    additionalMappedRecordTypeIds.remove(update.getRecordTypeDef().getId());
    return lookupRecordTypesAsAdmin(additionalMappedRecordTypeIds)
            .stream()
            .map(recordType -> new RecordDataLoadUpdate(recordType, update.getChangedIds()));
  }

  private void loadAdditionalUpdates(List<RecordDataLoadUpdate> additionalUpdates, ReplicaLoadContext loadContext) {
    if (additionalUpdates.isEmpty()) {
      return;
    }
    try {
      if (shouldBatchUpdates(additionalUpdates)) {
        immediateSyncService.loadUpdatesWithBatches(additionalUpdates, loadContext);
      } else {
        immediateSyncService.loadUpdatesWithoutBatches(additionalUpdates, loadContext);
      }
    } catch (Exception ex) {
      LOG.nonSensitive().error(ex, RecordWriteServiceLoggingString.ERROR_LOADING_UPDATES);
    }
  }

  private Map<String, Set<Object>> changedIds(List<RecordDataMutation> mutations) {
    // Mutations are grouped per record type UUID into sets, and then mapped to their record ID
    // values. A record both upserted and deleted in one call appears once.
    Map<String, Set<RecordDataMutation>> upsertsByRecordTypeUuid = mutations.stream()
        .collect(Collectors.groupingBy(m -> m.getRecordType().getUuid(), Collectors.toSet()));
    return upsertsByRecordTypeUuid.entrySet().stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            e -> e.getValue().stream().map(RecordDataMutation::getRecordIdValueAsObject).collect(Collectors.toSet())
        ));
  }

  private boolean shouldBatchUpdates(List<RecordDataLoadUpdate> updates) {
    // The count is summed per update, so IDs shared across record types are counted once for each
    // type. Example: 300 + 250 = 550 against a maximum of 500 batches when the toggle is on; a
    // total of exactly 500 does not.
    long numChangedRecords = updates.stream().mapToLong(update -> update.getChangedIds().size()).sum();
    return featureTogglesProvider.getFeatureToggles().isBatchingUpdatesForReplicaEnabled()
        && numChangedRecords > syncConfig.getMaxNumRowUpdatesPerTransaction();
  }

  /**
   * The source comes from whichever value the map yields first. An empty map throws
   * IllegalArgumentException, which the caller translates into a source write exception.
   */
  private static ReadOnlyRecordSource chooseRecordSource(
      Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
    return recordTypesByUuid.values().stream()
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("recordTypesByUuid is empty"))
        .getSourceConfiguration();
  }
}
