/*
 * Declares a delete step that takes record maps as a Value with a validator, replicated type
 * lookup, write context and urn parser, returning a list of WriteResults.
 */
package com.torneno.record.activity;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.List;

public interface DeleteRecordsVersionSpecificBehavior {
  List<WriteResult> deleteRecords(Value<?> recordMaps, RecordMutationActivityValidator recordValidator,
      ReplicatedRecordTypeLookup lookupService, RecordWriteContext recordWriteContext, SourceTableUrnParser urnParser);
}
