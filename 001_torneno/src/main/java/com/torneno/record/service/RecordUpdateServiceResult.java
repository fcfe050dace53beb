/*
 * Collects the outcome of syncing a set of record type updates as a list of successes and a list
 * of failures. The nested builder is given every update first. Callers then mark each record type
 * as succeeded or failed in any order, and the last call for a type wins. They also add the source
 * rows each successful type wrote. build turns each success into a map from record id to source
 * row, groups failures by exception, and reports every type never marked as one extra failure.
 */
package com.torneno.record.service;

import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class RecordUpdateServiceResult {

  private final List<RecordUpdateSuccess> successes = new ArrayList<>();
  private final List<RecordUpdateFailure> failures = new ArrayList<>();
  private ReadOnlyRecordSource recordSource;
  private String sourceTypeName;

  public List<RecordUpdateSuccess> getSuccesses() {
    return successes;
  }

  /**
   * Record type uuids are unique within a builder, so at most one success can match; the result is
   * empty when the type failed.
   */
  public Optional<RecordUpdateSuccess> getSuccessForRecordType(String recordTypeUuid) {
    return successes.stream()
        .filter(s -> s.getRecordType().getUuid().equals(recordTypeUuid))
        .findFirst();
  }

  public List<RecordUpdateFailure> getFailures() {
    return failures;
  }

  /**
   * Also true when the only failure is the one build adds for record types never marked as
   * succeeded or failed.
   */
  public boolean anyErrors() {
    return !failures.isEmpty();
  }

  /**
   * build adds failures in the order their exceptions were first reported and adds the catch-all
   * failure last. So this is the earliest errorUpdates exception, or the catch-all failure when
   * none was reported, or null when there are no failures.
   */
  public RecordDataSyncException getFirstException() {
    return failures.stream()
        .map(RecordUpdateFailure::getException)
        .findFirst()
        .orElse(null);
  }

  public ReadOnlyRecordSource getRecordSource() {
    return recordSource;
  }

  public String getSourceTypeName() {
    return sourceTypeName;
  }

  public static class RecordUpdateServiceResultBuilder {

    /**
     * Keyed by record type uuid; fixes the full set of record types that build must account for.
     */
    private final Map<String, RecordDataLoadUpdate> recordTypeUuidToUpdate = new HashMap<>();
    private final Set<String> successfulRecordTypeUuids = new HashSet<>();
    /**
     * Only read in build for successful types; errorUpdates drops the rows of any type it marks
     * failed.
     */
    private final Map<String, List<Map<String, Object>>> updatedSourceRowsByRecordTypeUuid = new HashMap<>();
    /**
     * A LinkedHashMap, so failures come out in the order each exception was first reported.
     */
    private final Map<RecordDataSyncException, Set<String>> exceptionToRecordTypeUuids = new LinkedHashMap<>();
    private Exception exceptionForRemainingUpdates;
    private ReadOnlyRecordSource recordSource;
    private String sourceTypeName;

    public RecordUpdateServiceResultBuilder(List<RecordDataLoadUpdate> allUpdates) {
      allUpdates.forEach(update ->
          recordTypeUuidToUpdate.put(getRecordTypeUuid(update), update));
      // A duplicate uuid overwrites the earlier entry, so the sizes differ: two updates for one
      // type give a list size of 2 and a map size of 1, and the constructor throws.
      if (allUpdates.size() != recordTypeUuidToUpdate.size()) {
        throw new UnsupportedOperationException("Multiple updates for the same record type not supported");
      }
    }

    private String getRecordTypeUuid(RecordDataLoadUpdate update) {
      return update.getRecordTypeDef().getUuid();
    }

    /**
     * Adds the provided updated source rows to any source rows previously added for the same record type.
     */
    public RecordUpdateServiceResultBuilder addUpdatedSourceRowsByRecordTypeUuid(Map<String, List<Map<String, Object>>> updatedSourceRowsByRecordTypeUuid) {
      // Unlike the success and error methods, this has no state check, so rows can still be added
      // after the catch-all exception is set.
      for (Entry<String, List<Map<String, Object>>> entry: updatedSourceRowsByRecordTypeUuid.entrySet()) {
        String recordTypeUuid = entry.getKey();
        List<Map<String, Object>> updatedSourceRows = entry.getValue();
        if (this.updatedSourceRowsByRecordTypeUuid.containsKey(recordTypeUuid)) {
          this.updatedSourceRowsByRecordTypeUuid.get(recordTypeUuid).addAll(updatedSourceRows);
        } else {
          // The first list for a type is copied, so later additions grow the builder's own list
          // rather than the caller's.
          this.updatedSourceRowsByRecordTypeUuid.put(recordTypeUuid, new ArrayList<>(updatedSourceRows));
        }
      }
      return this;
    }

    public RecordUpdateServiceResultBuilder successfulUpdate(RecordDataLoadUpdate update) {
      assertExceptionForRemainingUpdatesNotAlreadyThrown();
      String recordTypeUuid = getRecordTypeUuid(update);
      successfulRecordTypeUuids.add(recordTypeUuid);
      // If an update for the record type has already been added, we want to override with the success.
      for (Set<String> list: exceptionToRecordTypeUuids.values()) {
        list.remove(recordTypeUuid);
      }
      // Drops exceptions left with no record types, so build emits no failure with an empty map.
      exceptionToRecordTypeUuids.entrySet().removeIf(entry -> entry.getValue().isEmpty());
      return this;
    }

    public RecordUpdateServiceResultBuilder successfulUpdates(List<RecordDataLoadUpdate> updates) {
      assertExceptionForRemainingUpdatesNotAlreadyThrown();
      // Each successfulUpdate call repeats the state check; the check above makes an empty list
      // fail too.
      updates.forEach(this::successfulUpdate);
      return this;
    }

    public RecordUpdateServiceResultBuilder errorUpdates(RecordDataSyncException exception, List<RecordDataLoadUpdate> updates) {
      assertExceptionForRemainingUpdatesNotAlreadyThrown();
      // Reporting the same exception again adds to its existing set, giving one failure that
      // covers all of its record types.
      exceptionToRecordTypeUuids.putIfAbsent(exception, new HashSet<>());
      updates.forEach(update -> {
        String recordTypeUuid = getRecordTypeUuid(update);
        exceptionToRecordTypeUuids.get(exception).add(recordTypeUuid);
        // A later error overrides an earlier success, just as successfulUpdate overrides an
        // earlier error, and the type's source rows are discarded.
        successfulRecordTypeUuids.remove(recordTypeUuid);
        updatedSourceRowsByRecordTypeUuid.remove(recordTypeUuid);
      });
      return this;
    }

    /**
     * Catch-all exception reported in {@link #build()} for every update that was neither marked
     * as successful nor as failed. Once set, no further updates can be recorded.
     */
    public RecordUpdateServiceResultBuilder exceptionForRemainingUpdates(Exception e) {
      assertExceptionForRemainingUpdatesNotAlreadyThrown();
      this.exceptionForRemainingUpdates = e;
      return this;
    }

    public RecordUpdateServiceResultBuilder recordSource(ReadOnlyRecordSource source) {
      this.recordSource = source;
      return this;
    }

    public RecordUpdateServiceResultBuilder sourceTypeName(String sourceTypeName) {
      this.sourceTypeName = sourceTypeName;
      return this;
    }

    private void assertExceptionForRemainingUpdatesNotAlreadyThrown() {
      if (exceptionForRemainingUpdates != null) {
        throw new IllegalStateException("exceptionForRemainingUpdates already thrown");
      }
    }

    public RecordUpdateServiceResult build() {
      RecordUpdateServiceResult result = new RecordUpdateServiceResult();
      successfulRecordTypeUuids.forEach(recordTypeUuid -> {
        RecordDataLoadUpdate update = recordTypeUuidToUpdate.get(recordTypeUuid);
        SupportsReadOnlyReplicatedRecordType recordType = update.getRecordTypeDef();
        String recordIdFieldUuid = recordType.getRecordIdSourceField().getUuid();
        // Every successful type needs source rows added before build, because they are streamed
        // here; two rows with the same record id value make toMap throw IllegalStateException.
        Map<Object, Map<String, Object>> recordIdValueToSourceRowMap = updatedSourceRowsByRecordTypeUuid.get(recordTypeUuid).stream()
            .collect(Collectors.toMap(sourceRow -> sourceRow.get(recordIdFieldUuid), sourceRow -> sourceRow));
        result.successes.add(new RecordUpdateSuccess(recordType, recordIdValueToSourceRowMap));

      });

      exceptionToRecordTypeUuids.entrySet().forEach(entry -> {
        Map<String, List<Object>> recordTypeUuidToIds = entry.getValue().stream().map(
            recordTypeUuid -> new AbstractMap.SimpleEntry<>(recordTypeUuid, new ArrayList(recordTypeUuidToUpdate.get(recordTypeUuid).getChangedIds()))
        ).collect(Collectors.toMap(Entry::getKey, Entry::getValue));
        result.failures.add(new RecordUpdateFailure(entry.getKey(), recordTypeUuidToIds));
      });


      // Leaves the types that are neither successful nor failed. For updates A, B and C, with A
      // successful and B failed with E, only C is left, and the failures are E for B followed by
      // one generic failure for C.
      List<String> allRecordTypeUuids = new ArrayList<>(recordTypeUuidToUpdate.keySet());
      allRecordTypeUuids.removeAll(successfulRecordTypeUuids);
      exceptionToRecordTypeUuids.values().forEach(allRecordTypeUuids::removeAll);

      if (!allRecordTypeUuids.isEmpty()) {
        RecordDataSyncException recordDataSyncException;
        // Some record types were neither reported as successful nor as failed.
        if (exceptionForRemainingUpdates == null) {
          recordDataSyncException = new GenericDataSyncException(new Exception("Record type omitted from sync"));
        } else {
          // Remaining updates are reported with the catch-all exception.
          recordDataSyncException = new GenericDataSyncException(exceptionForRemainingUpdates);
        }

        Map<String, List<Object>> recordTypeUuidToIds = allRecordTypeUuids.stream().map(
            recordTypeUuid -> new AbstractMap.SimpleEntry<>(recordTypeUuid, new ArrayList(recordTypeUuidToUpdate.get(recordTypeUuid).getChangedIds()))
        ).collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        result.failures.add(new RecordUpdateFailure(recordDataSyncException, recordTypeUuidToIds));
      }

      result.recordSource = recordSource;
      result.sourceTypeName = sourceTypeName;
      return result;

    }


  }
}
