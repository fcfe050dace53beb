/*
 * Writes a batch of captured queries to storage in two steps. First it creates one details row per
 * query, holding its parameters as JSON and a hash. Then it creates one summary row per query that
 * points at the details row created for it. A list of detail ids links the two steps by position.
 * Around the whole write it records the batch size and a duration timer, labelled immediate or
 * scheduled by the first record's origin, and it returns the strings from the summary DAO's batch
 * create.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.entities.queryperformancemonitor.RecordQueryDetails;
import com.torneno.record.entities.queryperformancemonitor.RecordQuerySummary;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.record.queryperformancemonitor.metrics.QueryPerformanceMonitorPrometheusMetrics;
import com.torneno.record.queryperformancemonitor.metrics.QueryPerformanceMonitorWriteType;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQueryDetailsDao;
import com.torneno.record.queryperformancemonitor.persistence.dao.RecordQuerySummaryDao;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.collect.Iterables;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.prometheus.client.Histogram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryMonitoringWriterImpl implements QueryMonitoringWriter {

    private final RecordQuerySummaryDao summaryDao;
    private final RecordQueryDetailsDao detailsDao;
    private final RecordQueryDetailsJsonConverter converter;
    private final SafeTracer tracer;

    private final QueryPerformanceMonitorToggleConfiguration toggleConfiguration;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "DAOs are not directly mutated here")
    public QueryMonitoringWriterImpl(RecordQuerySummaryDao summaryDao,
                                     RecordQueryDetailsDao detailsDao,
                                     RecordQueryDetailsJsonConverter converter, SafeTracer tracer, QueryPerformanceMonitorToggleConfiguration toggleConfiguration) {
        this.summaryDao = summaryDao;
        this.detailsDao = detailsDao;
        this.converter = converter;
        this.tracer = tracer;
        this.toggleConfiguration = toggleConfiguration;
    }

    @Override
    public List<String> writeInBulk(Iterable<RecordQueryMetadata> queryMetadatas) {
        // The Iterable is iterated up to five times, so it must yield the same records in the same
        // order each time.
        boolean hasQueriesToWrite = queryMetadatas.iterator().hasNext();
        Histogram.Timer qpmBulkWriteTimer = null;

        if (hasQueriesToWrite) {
            RecordQueryMetadata recordQueryMetadata = queryMetadatas.iterator().next();
            ReadOnlyRecordQuerySummary querySummary = recordQueryMetadata.getSummary();
            // Only the first record is inspected, so a mixed batch is labelled by its first entry.
            QueryPerformanceMonitorWriteType writeType = QueryMonitoringUtils.isImmediateWrite(toggleConfiguration, querySummary.getQueryOrigin()) ? QueryPerformanceMonitorWriteType.IMMEDIATE : QueryPerformanceMonitorWriteType.SCHEDULED;

            QueryPerformanceMonitorPrometheusMetrics.recordQueryPerformanceMonitorBufferSize(writeType, Iterables.size(queryMetadatas));
            qpmBulkWriteTimer = QueryPerformanceMonitorPrometheusMetrics.startQueryPerformanceMonitorBulkTimer(writeType);
        }

        // Details are written first because each summary needs the id of its details row.
        List<Long> queryDetailIds = writeQueryDetails(queryMetadatas);
        List<String> querySummaries = writeQuerySummaries(queryMetadatas, queryDetailIds);

        // The timer is null when the batch was empty, so no metrics are recorded for an empty
        // batch.
        if (qpmBulkWriteTimer != null) {
            qpmBulkWriteTimer.observeDuration();
        }

        return querySummaries;
    }

    private List<String> writeQuerySummaries(Iterable<RecordQueryMetadata> metadatas, List<Long> queryDetailIds) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitoringWriter#writeQuerySummaries")) {
            List<ReadOnlyRecordQuerySummary> updatedSummaries = new ArrayList<>();
            Iterator<RecordQueryMetadata> queryIterator = metadatas.iterator();
            int i = 0;
            while (queryIterator.hasNext()) {
                RecordQueryMetadata metadata = queryIterator.next();
                // Copies the read-only summary into a mutable entity so the details id can be set.
                RecordQuerySummary summary = new RecordQuerySummary(metadata.getSummary());
                // Assumes the i-th id belongs to the i-th record, so the DAO must return one id
                // per row in input order. The Long id is narrowed to int.
                summary.setQueryDetailsId(queryDetailIds.get(i).intValue());
                updatedSummaries.add(summary);
                i++;
            }
            // For an empty batch this skips the DAO and returns a new empty list.
            return updatedSummaries.isEmpty() ? new ArrayList<>() : summaryDao.createAllWithBatchSize(updatedSummaries);
        }
    }

    private List<Long> writeQueryDetails(Iterable<RecordQueryMetadata> metadatas) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitoringWriter#writeQueryDetails")) {
            List<ReadOnlyRecordQueryDetails> queryDetails = new ArrayList<>();
            // One details row per record, in iteration order, which keeps the ids aligned with the
            // summaries.
            metadatas.forEach(metadata -> {
                QueryParameters queryParameters = metadata.getParameters();
                // String.valueOf turns a null hash into the text "null" instead of failing.
                RecordQueryDetails details = new RecordQueryDetails(converter.convertToJSON(queryParameters), String.valueOf(queryParameters.getSha256Hash()));
                queryDetails.add(details);
            });
            return queryDetails.isEmpty() ? new ArrayList<>() : detailsDao.createAllWithBatchSize(queryDetails);
        }
    }
}
