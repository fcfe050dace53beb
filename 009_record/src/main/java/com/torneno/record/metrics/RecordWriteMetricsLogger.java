/*
 * Turns the outcome of a record write into product metric keys and values, sent to the injected
 * ProductMetricsRecorder, which is the only state the class holds. Every key is built by
 * String.format from the operation text, the source type text, the source name and a status or
 * metric segment. The operation text comes from the context's write origin and, for inserts and
 * updates, from its event configuration state. logSuccess records deadlocks first and then one of
 * two metric sets, chosen by whether any rows were deleted. logFailure and logReorder each record
 * one counter whose key ends in an error reason taken from the exception.
 */
package com.torneno.record.metrics;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.service.mutate.Metrics;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class RecordWriteMetricsLogger {

    /**
     * Success keys put "success" in the fourth slot and the metric name in the fifth; failure keys
     * put "fail.errorReason" there, so they gain an extra dot-separated segment.
     */
    private static final String RECORD_WRITE_METRICS_KEY_FORMAT = "record.%s.%s.%s.%s.%s"; // opCode.sourceType.sourceName.[success|fail].reference
    /**
     * Deadlock keys have no success or fail segment, and the last slot is filled only with
     * "deadlockCount".
     */
    private static final String RECORD_DEADLOCK_METRICS_KEY_FORMAT = "record.%s.%s.%s.%s"; // opCode.sourceType.sourceName.deadlockCount

    private final ProductMetricsRecorder productMetricsRecorder;

    public RecordWriteMetricsLogger(final ProductMetricsRecorder productMetricsRecorder) {
        this.productMetricsRecorder = productMetricsRecorder;
    }

    public void logSuccess(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType, final String sourceName,
            final Metrics metrics) {
        long durationMillis = metrics.getWriteToSourceDurationMillis();
        int upsertCount = metrics.getInsertAndUpdateRowCount();
        int recordTypeCount = metrics.getRecordTypeCount();
        // The deadlock key takes its operation from the context's write origin, not from the
        // delete-count branch chosen below.
        logDeadlock(context, sourceType, sourceSubType, sourceName, metrics.getDeadlockCount(), getOperation(context));
        // The delete set is chosen whenever at least one row was deleted, and its rowCount is the
        // sum of both counts: 3 upserted and 2 deleted rows give rowCount 5 under "delete", plus
        // deleted=2 and updated=3.
        if (metrics.getDeleteRowCount() > 0) {
            int deleteCount = metrics.getDeleteRowCount();
            logSharedMetrics(context, sourceType, sourceSubType, sourceName, Operation.DELETE, upsertCount + deleteCount, durationMillis, recordTypeCount);
            productMetricsRecorder.recordProductMetricsDataWithMetric( //
                    successMetricsKey(context, Operation.DELETE, sourceType, sourceSubType, sourceName, "deleted"), //
                    metrics.getDeleteRowCount());
            productMetricsRecorder.recordProductMetricsDataWithMetric( //
                    successMetricsKey(context, Operation.DELETE, sourceType, sourceSubType, sourceName, "updated"), //
                    metrics.getInsertAndUpdateRowCount());
        } else {
            logSharedMetrics(context, sourceType, sourceSubType, sourceName, Operation.INSERT_AND_UPDATE, upsertCount, durationMillis, recordTypeCount);

            // Extra event fields are counted only on the insert and update path, only while events
            // are being captured, and only when the count is positive.
            if (context.getEventConfigState() == RecordWriteContext.EventConfigState.CONFIGURED_CAPTURING && context.getAdditionalEventFieldsCount() > 0) {
                productMetricsRecorder.recordProductMetricsDataWithMetric(
                        successMetricsKey(context, Operation.INSERT_AND_UPDATE, sourceType, sourceSubType, sourceName, "additionalEventFieldsWritten"),
                        context.getAdditionalEventFieldsCount());
            }

            // This is recorded with no value, so it counts one occurrence per write that touched
            // more than one base record type.
            if (metrics.isWritingMultipleBaseRecordTypes()) {
                productMetricsRecorder.recordProductMetric(
                    successMetricsKey(context, Operation.INSERT_AND_UPDATE, sourceType, sourceSubType, sourceName, "multipleBaseRecordTypes"));
            }
        }

    }

    /**
     * No Metrics object is available on failure, so the caller passes the deadlock count directly;
     * the operation is derived once and reused for both keys.
     */
    public void logFailure(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType, final String sourceName,
            final Exception exception, final int deadlockCount) {
        Operation operation = getOperation(context);
        logDeadlock(context, sourceType, sourceSubType, sourceName, deadlockCount, operation);
        productMetricsRecorder.recordProductMetric(failureMetricsKey(context, operation, sourceType, sourceSubType, sourceName, exception));
    }

    public void logReorder(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType, final String sourceName,
            final Exception exception) {
        // The reorder key always uses the insert and update operation text, whatever the context's
        // write origin is.
        productMetricsRecorder.recordProductMetric(reorderMetricsKey(context, sourceType, sourceSubType, sourceName, exception));
    }

    private void logDeadlock(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType,
            final String sourceName, final int deadlockCount, final Operation operation) {
        // A count of zero or below records nothing.
        if (deadlockCount > 0) {
            productMetricsRecorder.recordProductMetricsDataWithMetric(deadlockMetricsKey(context, sourceType, sourceSubType, sourceName, operation),
            deadlockCount);
        }
    }

    private enum Operation {
        /**
         * UNKNOWN_ORIGIN covers every write origin other than the two smart service origins,
         * including a null origin.
         */
        INSERT_AND_UPDATE, DELETE, UNKNOWN_ORIGIN,
    }

    private void logSharedMetrics(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType,
            final String sourceName, final Operation operation, final int rowCount, long writeToSourceDurationMillis, int recordTypeCount) {
        // Both success paths record the same three values, rowCount, duration and recordTypeCount,
        // under the operation passed in.
        productMetricsRecorder.recordProductMetricsDataWithMetric(successMetricsKey(context, operation, sourceType, sourceSubType, sourceName, "rowCount"), //
                rowCount);
        productMetricsRecorder.recordProductMetricsDataWithMetric(
                successMetricsKey(context, operation, sourceType, sourceSubType, sourceName, "duration"),
                writeToSourceDurationMillis);
        productMetricsRecorder.recordProductMetricsDataWithMetric(
                successMetricsKey(context, operation, sourceType, sourceSubType, sourceName, "recordTypeCount"),
                recordTypeCount);
    }

    private static String successMetricsKey(final RecordWriteContext context, final Operation operation, final RecordSourceType sourceType,
            final RecordSourceSubType sourceSubType, final String sourceName, final String metricName) {
        // Example: a capturing context, INSERT_AND_UPDATE and "rowCount" give
        // "record.writeWithEvent.insertAndUpdate.<source type text>.<source
        // name>.success.rowCount".
        return String.format(RECORD_WRITE_METRICS_KEY_FORMAT, //
                operationProductMetricText(operation, context), //
                ProductMetricsKeyHelper.sourceTypeProductMetricText(sourceType, sourceSubType), //
                sourceName, //
                "success", //
                metricName);
    }

    private static String failureMetricsKey(final RecordWriteContext context, final Operation operation, final RecordSourceType sourceType,
            final RecordSourceSubType sourceSubType, final String sourceName, final Exception exception) {
        // Example: a delete failure gives "record.delete.<source type text>.<source
        // name>.fail.errorReason.<reason>".
        return String.format(RECORD_WRITE_METRICS_KEY_FORMAT, //
                operationProductMetricText(operation, context), //
                ProductMetricsKeyHelper.sourceTypeProductMetricText(sourceType, sourceSubType), //
                sourceName, //
                "fail.errorReason", //
                errorReason(exception));
    }

    private static String reorderMetricsKey(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType,
            final String sourceName, final Exception exception) {
        return String.format(RECORD_WRITE_METRICS_KEY_FORMAT, //
                operationProductMetricText(Operation.INSERT_AND_UPDATE, context), //
                ProductMetricsKeyHelper.sourceTypeProductMetricText(sourceType, sourceSubType), //
                sourceName, //
                "reorderFallbackAttempted", //
                errorReason(exception));
    }

    private static String deadlockMetricsKey(final RecordWriteContext context, final RecordSourceType sourceType, final RecordSourceSubType sourceSubType,
            final String sourceName, final Operation operation) {
        return String.format(RECORD_DEADLOCK_METRICS_KEY_FORMAT, //
                operationProductMetricText(operation, context), //
                ProductMetricsKeyHelper.sourceTypeProductMetricText(sourceType, sourceSubType), //
                sourceName, //
                "deadlockCount");
    }

    private static Operation getOperation(final RecordWriteContext context) {
        ReplicaSourceWriteOrigin sourceWriteOrigin = context.getSourceWriteOrigin();
        Operation operation;
        if (sourceWriteOrigin == ReplicaSourceWriteOrigin.SMART_SERVICE_WRITE_RECORDS) {
            operation = Operation.INSERT_AND_UPDATE;
        } else if (sourceWriteOrigin == ReplicaSourceWriteOrigin.SMART_SERVICE_DELETE_RECORDS) {
            operation = Operation.DELETE;
        } else {
            operation = Operation.UNKNOWN_ORIGIN;
        }
        return operation;
    }

    private static String operationProductMetricText(final Operation operation, final RecordWriteContext context) {
        // Only the insert and update text depends on the context; the delete and unknown-origin
        // texts ignore the event state.
        if (operation == Operation.DELETE) {
            return "delete";
        } else if (operation == Operation.UNKNOWN_ORIGIN) {
            return "unknownOrigin";
        }

        String writeOperationPrefix = getWriteOperationPrefix(context);

        return writeOperationPrefix + "insertAndUpdate";
    }

    private static String getWriteOperationPrefix(final RecordWriteContext context) {
        // Each returned prefix ends in a dot, so it adds a key segment before "insertAndUpdate";
        // any state other than the two configured ones falls to the default prefix.
        switch (context.getEventConfigState()) {
            case CONFIGURED_NOT_CAPTURING: {
                return "writeWithoutEventWhileConfigured.";
            }
            case CONFIGURED_CAPTURING: {
                return "writeWithEvent.";
            }
            default: {
                return "writeWithoutEvent.";
            }
        }
    }

    private static String errorReason(final Exception exception) {
        // The error code is read from either exception family; other exceptions leave it null.
        ErrorCode errorCode = null;
        if (exception instanceof AppianException) {
            errorCode = ((AppianException) exception).getErrorCode();
        } else if (exception instanceof AppianRuntimeException) {
            errorCode = ((AppianRuntimeException) exception).getErrorCode();
        }
        // The reason comes from the shared code-to-reason map, and the exception's simple class
        // name is used when the map has no entry, so an IllegalStateException yields
        // "IllegalStateException".
        return RecordReplicaLoadMetricsLoggerImpl.ERROR_CODE_REASONS.getOrDefault(errorCode, exception.getClass().getSimpleName());
    }
}
