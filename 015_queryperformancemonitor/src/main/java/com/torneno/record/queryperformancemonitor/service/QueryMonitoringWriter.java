package com.torneno.record.queryperformancemonitor.service;

import java.util.List;

/**
 * Writes data associated with Record Queries to storage.
 */
public interface QueryMonitoringWriter {

    /**
     * Writes the given data to storage in bulk.
     *
     * @param recordQueryDataList the query data to write.
     */
    List<String> writeInBulk(Iterable<RecordQueryMetadata> recordQueryDataList);
}
