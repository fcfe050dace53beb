/*
 * Collects RecordQueryMetadata via enqueue, flushes with persist, and reports how many entries
 * wait.
 */
package com.torneno.record.queryperformancemonitor.service;

public interface QueryMonitorWriteBuffer {

    void enqueue(RecordQueryMetadata metadata);

    void persist();

    int getNumWaitingEntries();
}
