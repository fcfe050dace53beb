/*
 * Deletes records in one pass. The input value is validated into record maps, each map becomes a
 * delete keyed by its record type's id field, and the whole batch is handed to the record write
 * service. Every outcome is wrapped as a single-element list of WriteResult, including validation
 * failures, mutation-building errors and write errors. Subclasses can replace
 * generateRecordDataMutations to produce both deletes and upserts, and getDeletedCount to change
 * which metric is reported as the deleted count.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.error.RecordSourceException;
import com.torneno.record.data.persist.RecordDataDelete;
import com.torneno.record.data.persist.RecordDataUpsert;
import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.service.RecordMutationAction;
import com.torneno.record.service.RecordUpdateServiceResult;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.MutableMetrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Original implementation for deleting records
 */
public class DeleteRecordsVersion1 extends VersionSpecificBehaviorBase implements DeleteRecordsVersionSpecificBehavior {

    public DeleteRecordsVersion1(RecordWriteService recordWriteService, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        super(recordWriteService, recordWriteMetricsLogger);
    }

    /**
     * Returns early at each failure point. Exceptions thrown while building mutations or writing
     * are turned into failure results rather than rethrown.
     */
    @Override
    public List<WriteResult> deleteRecords(
            Value<?> recordsValue,
            RecordMutationActivityValidator recordMutationActivityValidator,
            ReplicatedRecordTypeLookup recordTypeLookup,
            RecordWriteContext recordWriteContext,
            SourceTableUrnParser sourceTableUrnParser) {

        // The maps are read before validity is checked, but they are only used once the input is
        // known to be valid.
        RecordMutationInputValidationResult validationResult = recordMutationActivityValidator.validateRecordMapInputs(recordsValue, RecordMutationAction.DELETE);
        List<RecordMap> recordMaps = validationResult.getRecordMaps();
        if (!validationResult.isValid()) {
            return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(validationResult.getValidationError())));
        }

        // Nothing to delete: report success with a count of zero
        if (recordMaps.isEmpty()) {

            return Collections.singletonList(WriteResult.buildSuccessResultForDeleteActivity(0));
        }

        // One metrics object is shared by mutation building, the write and result building, so
        // counts set at each stage can be read later.
        MutableMetrics metrics = new MutableMetrics();
        DeleteResult recordDataMutations;
        try {
            recordDataMutations = generateRecordDataMutations(recordTypeLookup, sourceTableUrnParser, recordMaps, metrics);
        } catch (RecordSourceWriteException e) {
            logFailureMetric(recordWriteContext, e, metrics);
            return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(e)));
        } catch (RuntimeException re) {
            return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(re)));
        }

        // In this class the upsert list is always empty, so the count is 0; subclasses that return
        // upserts make it non-zero.
        metrics.setInsertAndUpdateRowCount(recordDataMutations.getRecordDataUpserts().size());

        try {
            Optional<RecordUpdateServiceResult> syncResultOptional = getRecordWriteService().writeRecords(
                    recordDataMutations.getRecordDataUpserts(), recordDataMutations.getRecordDataDeletes(),
                    recordDataMutations.getRecordTypesByUuid(), recordWriteContext, metrics);

            // When the service returns a result, its error state decides success or failure. When
            // it returns empty, the delete is reported as a success with whatever count the
            // metrics hold.
            if (syncResultOptional.isPresent()) {
                return buildWriteResultAndLogMetrics(recordWriteContext, syncResultOptional.get(), metrics);
            }

            return Collections.singletonList(WriteResult.buildSuccessResultForDeleteActivity(getDeletedCount(metrics)));
        } catch (RecordSourceException e) {
            logFailureMetric(recordWriteContext, e, metrics);
            return Collections.singletonList(WriteResult.buildFailureResult(new WriteResult.Error(e)));
        }
    }
    
    /**
     * Builds one delete per input map. The record types are looked up once for all maps and shared
     * through the returned uuid-to-type map.
     */
    DeleteResult generateRecordDataMutations(
            ReplicatedRecordTypeLookup recordTypeLookup, SourceTableUrnParser sourceTableUrnParser, List<RecordMap> recordMaps,
            MutableMetrics metrics) {

        List<RecordDataDelete> recordDataDeletes = new ArrayList<>(recordMaps.size());

        Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid = createRecordTypeMap(recordMaps, recordTypeLookup);

        createRecordDataDeletesFromRecordMaps(recordMaps, recordTypesByUuid, recordDataDeletes, sourceTableUrnParser);

        return new DeleteResult(recordDataDeletes, Collections.emptyList(), recordTypesByUuid);
    }

    /**
     * Reads the total delete row count, which the write service is expected to fill into the
     * shared metrics.
     */
    int getDeletedCount(MutableMetrics metrics) {
        return metrics.getDeleteRowCount();
    }

    private void createRecordDataDeletesFromRecordMaps(List<RecordMap> recordMaps, Map<String,
            SupportsReadOnlyReplicatedRecordType> recordTypesByUuid, List<RecordDataDelete> recordDataDeletes, SourceTableUrnParser sourceTableUrnParser) {

        for (RecordMap recordMap : recordMaps) {
            // The record type comes from the map built by createRecordTypeMap, keyed by each
            // record map's type uuid.
            SupportsReadOnlyReplicatedRecordType recordType = recordTypesByUuid.get(recordMap.getRecordTypeUuid());
            ReadOnlyRecordSourceField idSourceField = recordType.getRecordIdSourceField();
            Value<?> idFieldValue = recordMap.get(idSourceField.getUuid());

            // Maps whose id field value is null are skipped silently, so the number of deletes can
            // be smaller than the number of inputs.
            if (!Value.isNull(idFieldValue)) {
                recordDataDeletes.add(new RecordDataDelete(
                        recordType,
                        sourceTableUrnParser, idSourceField.getSourceFieldName(),
                        recordMap.get(idSourceField.getUuid())));
            }
        }
    }

    /**
     * Logs a failure metric with the first exception or a success metric with the source type and
     * subtype, then reports the deleted count either way. Partial deletes therefore carry their
     * count even on failure.
     */
    private List<WriteResult> buildWriteResultAndLogMetrics(RecordWriteContext recordWriteContext, RecordUpdateServiceResult syncResult, MutableMetrics metrics) {

        String databaseSourceName = syncResult.getSourceTypeName();
        ReadOnlyRecordSource recordTypeSource = syncResult.getRecordSource();
        WriteResult writeResult;

        if (syncResult.anyErrors()) {
            logFailureMetric(recordWriteContext, syncResult.getFirstException(), metrics);
            List<WriteResult.Error> syncErrors = extractSyncFailures(syncResult);
            writeResult = WriteResult.buildFailureResult(syncErrors, getDeletedCount(metrics));
        } else {
            recordWriteMetricsLogger.logSuccess(recordWriteContext, recordTypeSource.getSourceType(), recordTypeSource.getSourceSubType(), databaseSourceName, metrics);
            writeResult = WriteResult.buildSuccessResultForDeleteActivity(getDeletedCount(metrics));
        }
        return Collections.singletonList(writeResult);
    }

    /**
     * Holds what will be written, with deletes, upserts and the type lookup map kept together. The
     * lists are kept as given, not copied.
     */
    static class DeleteResult {
        private final List<RecordDataDelete> recordDataDeletes;
        private final List<RecordDataUpsert> recordDataUpserts;
        private final Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid;

        DeleteResult(List<RecordDataDelete> recordDataDeletes, List<RecordDataUpsert> recordDataUpserts,
                Map<String, SupportsReadOnlyReplicatedRecordType> recordTypesByUuid) {
            this.recordDataDeletes = recordDataDeletes;
            this.recordDataUpserts = recordDataUpserts;
            this.recordTypesByUuid = recordTypesByUuid;
        }

        List<RecordDataDelete> getRecordDataDeletes() {
            return recordDataDeletes;
        }

        List<RecordDataUpsert> getRecordDataUpserts() {
            return recordDataUpserts;
        }

        Map<String, SupportsReadOnlyReplicatedRecordType> getRecordTypesByUuid() {
            return recordTypesByUuid;
        }
    }
}
