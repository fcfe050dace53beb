/*
 * Computes the sizing of one bulk load when constructed: the record cap, the batch size, the
 * source row counts and whether the rolling sync reader is used. The constructor queries the
 * source system through a connector for row counts, so those numbers are fixed for the life of the
 * object. The getters only return the stored values.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.core.expr.Expression;
import com.torneno.record.KnownRecordType;
import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Map;

public final class BulkLoadContextImpl implements BulkLoadContext {
    private final int maxNumRecordsForSync;
    private final int batchSize;
    private final int totalRowsInSource;
    private final int totalSourceRowsToSync;
    private final SupportsReadOnlyReplicatedRecordType recordType;
    private final Map<String, String> sourceFieldToRecordFieldUuidMapping;
    private final ReplicaLoadContext replicaLoadContext;
    private final boolean useRollingSyncReader;

    BulkLoadContextImpl(SupportsReadOnlyReplicatedRecordType recordType,
                        Map<String, String> sourceFieldToRecordFieldUuidMapping,
                        ReplicaLoadContext replicaLoadContext,
                        SyncConfig syncConfig,
                        SourceTableUrnParser sourceTableUrnParser,
                        SourceSystemConnectorFactory sourceSystemConnectorFactory,
                        SyncFilterExpressionEvaluator syncFilterExpressionEvaluator) {

        // Computed first from the load cause and rolling sync setting alone; see
        // getMaxNumRecordsForSync for the priority of the cases.
        this.maxNumRecordsForSync = getMaxNumRecordsForSync(recordType, replicaLoadContext, syncConfig);

        ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
        boolean isTransformationRecord = recordSource.getSourceType() == RecordSourceType.EXPRESSION &&
                recordSource.getSourceSubType() == RecordSourceSubType.TRANSFORMATION;
        // The load batch size applies to transformation expression records, RDBMS tables and the
        // documents record type; every other source uses the fallback batch size.
        this.batchSize = !isTransformationRecord && !RecordSourceType.RDBMS_TABLE.equals(recordSource.getSourceType()) &&
                !KnownRecordType.DOCUMENTS_RECORD_TYPE.getUuid().equals(recordType.getUuid()) ?
                syncConfig.getFallBackBatchSize() : syncConfig.getLoadBatchSize();
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordSource);
        // The connector is chosen by the source type and the source system key parsed from the
        // record source.
        SourceSystemConnector<?, ?> sourceSystemConnector = sourceSystemConnectorFactory.get(
                recordSource.getSourceType(), sourceTableUrn.getSourceSystemKey());
        String tableName = sourceTableUrn.getTableName();
        // Row count of the whole table, without the source filter.
        totalRowsInSource = sourceSystemConnector.getNumRows(tableName);

        // When the source filter evaluates to a logical expression, only rows matching it are
        // counted; with no expression the unfiltered count is reused, saving a second query.
        int totalSourceRowsToSync = syncFilterExpressionEvaluator.evaluateSourceFilter(
                Expression.of(recordSource.getSourceFilterExpr(), recordSource.getExpressionTransformationState()))
                .map(logicalExpression -> sourceSystemConnector.getNumRows(tableName, logicalExpression))
                .orElse(totalRowsInSource);
        // Rolling reading needs all of these: rolling sync enabled for the record type, an RDBMS
        // table source, more matching rows than the configured maximum, and a load cause that is
        // not incremental.
        boolean useRollingSyncReader = replicaLoadContext.isRollingSyncEnabledForRecord(recordType)
                && RecordSourceType.RDBMS_TABLE.equals(recordType.getSourceConfiguration().getSourceType())
                && totalSourceRowsToSync > syncConfig.getMaxNumberOfRecords()
                && !replicaLoadContext.getReplicaLoadCause().isIncremental();

        if (useRollingSyncReader) {
            // Example: 250000 matching rows with a maximum of 100000 gives 100000 rows to sync,
            // while totalRowsInSource keeps the full table count.
            totalSourceRowsToSync = syncConfig.getMaxNumberOfRecords();
        }
        this.totalSourceRowsToSync = totalSourceRowsToSync;
        this.recordType = recordType;
        this.sourceFieldToRecordFieldUuidMapping = sourceFieldToRecordFieldUuidMapping;
        this.replicaLoadContext = replicaLoadContext;
        this.useRollingSyncReader = useRollingSyncReader;
    }

    /**
     * An incremental load cause wins even when rolling sync is enabled; otherwise rolling sync
     * uses the buffered maximum and everything else the plain maximum.
     */
    private static int getMaxNumRecordsForSync(SupportsReadOnlyReplicatedRecordType recordType,
                                               ReplicaLoadContext replicaLoadContext,
                                               SyncConfig syncConfig) {
        if (replicaLoadContext.getReplicaLoadCause().isIncremental()) {
            return syncConfig.getMaxNumberOfRecordsPerIncrementalSync();
        } else if (replicaLoadContext.isRollingSyncEnabledForRecord(recordType)) {
            return syncConfig.getMaxNumberOfRecordsWithBuffer();
        } else {
            return syncConfig.getMaxNumberOfRecords();
        }
    }

    @Override
    public int getMaxNumRecordsForSync() {
        return maxNumRecordsForSync;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public int getTotalRowsInSource() {
        return totalRowsInSource;
    }

    @Override
    public int getTotalSourceRowsToSync() {
        return totalSourceRowsToSync;
    }

    @Override
    public SupportsReadOnlyReplicatedRecordType getRecordType() {
        return recordType;
    }

    @Override
    public Map<String, String> getSourceFieldToRecordFieldUuidMapping() {
        return sourceFieldToRecordFieldUuidMapping;
    }

    @Override
    public ReplicaLoadContext getReplicaLoadContext() {
        return replicaLoadContext;
    }

    @Override
    public boolean shouldUseRollingSyncReader() {
        return useRollingSyncReader;
    }
}
