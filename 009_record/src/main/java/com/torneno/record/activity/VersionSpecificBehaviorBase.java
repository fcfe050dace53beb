/*
 * Holds the state and helpers shared by the version-specific write and delete behaviors: the
 * record write service, the metrics logger and a shared writes log. Its static helpers turn
 * service failures into write errors and build a map of record types keyed by UUID. It also logs
 * failure metrics for exceptions tied to a record source.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.persist.RecordWritesLog;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

abstract class VersionSpecificBehaviorBase {

    final RecordWriteMetricsLogger recordWriteMetricsLogger;

    /**
     * A single log instance shared by every subclass and instance.
     */
    static final RecordWritesLog WRITES_LOG = RecordWritesLog.getInstance();

    private final RecordWriteService recordWriteService;

    VersionSpecificBehaviorBase(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        this.recordWriteService = recordWriteService;
        this.recordWriteMetricsLogger = recordWriteMetricsLogger;
    }

    RecordWriteService getRecordWriteService() {
        return recordWriteService;
    }

    /**
     * Produces one WriteResult.Error for each service failure, in the order the service reports
     * them, wrapping each failure's exception.
     */
    static List<WriteResult.Error> extractSyncFailures(RecordUpdateServiceResult updateServiceResult) {
        return updateServiceResult
                .getFailures()
                .stream()
                .map(updateFailure -> new WriteResult.Error(updateFailure.getException()))
                .collect(Collectors.toList());
    }

    /**
     * distinct() is required because Collectors.toMap throws on duplicate keys, and many records
     * usually share one type. A failed lookup for any UUID aborts the whole map with a validation
     * error. Unlike the validator, this path has no cache, so each call here fetches again.
     */
    static Map<String, SupportsReadOnlyReplicatedRecordType> createRecordTypeMap(List<RecordMap> recordMaps, ReplicatedRecordTypeLookup recordTypeLookup) {
        return recordMaps
                .stream()
                .map(RecordMap::getRecordTypeUuid)
                .distinct()
                .collect(Collectors.toMap(Function.identity(), recordTypeUuid -> lookupRecordType(recordTypeLookup, recordTypeUuid)));
    }

    /**
     * A metric is logged only when the exception carries a record source. Otherwise nothing is
     * recorded. A missing source type name is logged as "unknown", together with the deadlock
     * count from the given metrics.
     */
    void logFailureMetric(RecordWriteContext recordWriteContext, RecordSourceException exception, MutableMetrics metrics) {
        exception.getRecordSource().ifPresent(recordSource ->
                recordWriteMetricsLogger.logFailure(
                        recordWriteContext,
                        recordSource.getSourceType(),
                        recordSource.getSourceSubType(),
                        exception.getSourceTypeName().orElse("unknown"),
                        exception,
                        metrics.getDeadlockCount()));
    }

    /**
     * A type that is not found, or that the caller may not read, becomes the same does-not-exist
     * validation error that the input validator raises.
     */
    private static SupportsReadOnlyReplicatedRecordType lookupRecordType(ReplicatedRecordTypeLookup recordTypeLookup, String recordTypeUuid) {
        try {
            return recordTypeLookup.getByUuid_readOnly(recordTypeUuid);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            throw new RecordMutationValidationException(e, ErrorCode.RECORD_MUTATION_RECORD_INPUT_DOES_NOT_EXIST);
        }
    }

}
