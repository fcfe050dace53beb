/*
 * Builds a SourceDataWriter for a record source from a write context and sync settings such as
 * batch sizes and timeouts.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.data.persist.SourceDataWriter;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.schema.SyncConfig;

public interface SourceDataWriterFactory {
  SourceDataWriter getSourceDataWriter(ReadOnlyRecordSource dataSource, RecordWriteContext recordWriteContext, SyncConfig syncConfig);
}
