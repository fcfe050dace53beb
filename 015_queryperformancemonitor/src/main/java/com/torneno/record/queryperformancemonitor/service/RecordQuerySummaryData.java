/*
 * Holds one page of query summaries plus a total size kept apart from the page length, so
 * getTotalSize may differ from getData().size(). The list is stored and returned as the same
 * reference, unchanged.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@SuppressFBWarnings(value = { "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
public class RecordQuerySummaryData {
    List<ReadOnlyRecordQuerySummary> data;
    long totalSize;

    public RecordQuerySummaryData(final List<ReadOnlyRecordQuerySummary> data, final long totalSize) {
        this.data = data;
        this.totalSize = totalSize;
    }

    public List<ReadOnlyRecordQuerySummary> getData() {
        return data;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
