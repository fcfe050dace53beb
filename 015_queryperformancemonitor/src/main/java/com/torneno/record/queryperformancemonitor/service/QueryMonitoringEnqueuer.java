package com.torneno.record.queryperformancemonitor.service;

/**
 * Note: implementations of this interface cannot process items synchronously.
 * In addition, this interface does not guarantee that an enqueued item will be processed in the future. For example, if the JVM terminates
 * before the implementation can process the queue, the given record will not be processed.
 */
public interface QueryMonitoringEnqueuer {

    /**
     * Returns without waiting, and a caller gets no signal if the item is later lost.
     */
    void enqueue(RecordQueryMetadata recordQueryMetadata);

}
