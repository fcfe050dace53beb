/*
 * Declares a write step that takes record maps as a Value and returns a list of WriteResults.
 */
package com.torneno.record.activity;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.List;

public interface WriteRecordsVersionSpecificBehavior {

  /**
   * The argument order differs from the delete behavior: the write context comes before the
   * validator here, and a Session is added at the end.
   */
  List<WriteResult> writeRecords(Value<?> recordMaps, RecordWriteContext recordWriteContext,
      RecordMutationActivityValidator recordValidator, ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
      SourceTableUrnParser urnParser, Session session);
}
