/*
 * Buffers query metadata in memory and writes it to the QueryMonitoringWriter in bulk. Callers
 * enqueue entries without locking into the current waiting queue. persist swaps that queue out
 * under the object's lock and hands the swapped-out batch to the writer. Until the write finishes,
 * it exposes that batch as the one being written.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class QueryMonitorWriteBufferImpl implements QueryMonitorWriteBuffer {
  private static final Logger LOG = Logger.getLogger(QueryMonitorWriteBufferImpl.class);

  private ConcurrentLinkedQueue<RecordQueryMetadata> recordQueryMetadataToWrite; // tracks the queue of entries waiting to be written
  private ConcurrentLinkedQueue<RecordQueryMetadata> recordQueryMetadataBeingWritten; // tracks the successfully enqueued entries that are actively being written
  private QueryMonitoringWriter queryMonitoringWriter;
  private SafeTracer tracer;

  @SuppressFBWarnings(
          value = "EI_EXPOSE_REP2",
          justification = "QueryMonitoringWriter is not directly mutated here"
  )
  public QueryMonitorWriteBufferImpl(QueryMonitoringWriter queryMonitoringWriter, SafeTracer tracer) {
    this.recordQueryMetadataToWrite = new ConcurrentLinkedQueue<>();
    this.queryMonitoringWriter = queryMonitoringWriter;
    this.tracer = tracer;
  }

  @Override
  public void enqueue(RecordQueryMetadata recordQueryMetadata) {
    recordQueryMetadataToWrite.add(recordQueryMetadata);
  }

  @Override
  public void persist() {
    try (final CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitorWriteBuffer#persist")) {
      final ConcurrentLinkedQueue<RecordQueryMetadata> batch;
      // Swapping under the lock lets later enqueues go into a fresh queue while the old batch is
      // handed to the writer.
      synchronized (this) {
        batch = recordQueryMetadataToWrite;
        recordQueryMetadataBeingWritten = batch;
        recordQueryMetadataToWrite = new ConcurrentLinkedQueue<>();
      }
      try {
        queryMonitoringWriter.writeInBulk(batch);
      } catch (RuntimeException e) {
        // On failure the batch is dropped rather than retried. The waiting queue is also replaced,
        // which discards entries enqueued since the swap.
        LOG.debug("Error writing record query metadata in bulk: ", e);
        // discard the entries waiting to be written
        recordQueryMetadataToWrite = new ConcurrentLinkedQueue<>();
      } finally {
        // set recordQueryMetadataBeingWritten to null once this batch is no longer being persisted
        synchronized (this) {
          // Clears the in-flight reference only if it still points at this batch, so a concurrent
          // persist that has already swapped in its own batch keeps its reference.
          if (recordQueryMetadataBeingWritten == batch) {
            recordQueryMetadataBeingWritten = null;
          }
        }
      }
    }
  }


  @Override
  public int getNumWaitingEntries() {
    // Counts only the entries waiting for the next persist, not the batch currently being written.
    return recordQueryMetadataToWrite.size();
  }

  protected ConcurrentLinkedQueue<RecordQueryMetadata> getRecordQueryMetadataToWrite() {
    return recordQueryMetadataToWrite;
  }

  protected ConcurrentLinkedQueue<RecordQueryMetadata> getRecordQueryMetadataBeingWritten() {
    return recordQueryMetadataBeingWritten;
  }
}
