package com.torneno.record.data.persist;

import com.torneno.record.service.mutate.MutableMetrics;

import java.util.List;

/**
 * Writes data to an external data source.
 */
public interface SourceDataWriter {

  /**
   * Inserts, updates, or deletes rows to source tables.
   *
   * @param upserts the upserts to be performed
   * @param deletes the deletes to be performed
   * @param metrics the metrics
   */
  void write(List<RecordDataUpsert> upserts, List<RecordDataDelete> deletes, MutableMetrics metrics);

  /**
   * @return the identifier of the data source that the writer is writing to - the format is data source specific but
   * identifies the data source uniquely and is an opaque value
   */
  String getSourceName();

  /**
   * Unchecked, so write can raise it without declaring it.
   */
  class SourceDataWriterException extends RuntimeException {
    public SourceDataWriterException(String message) {
      super(message);
    }

    public SourceDataWriterException(String message, Throwable t) {
      super(message, t);
    }
  }
}
