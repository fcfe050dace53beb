/*
 * Performs no source checks for synced record types. Every validation yields an empty result or
 * null, table-existence and row-limit checks always pass, and no source field differences are
 * reported. The only real decision is in canSupport, which accepts only record types with an
 * expression source.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class NoopSyncedRecordTypeSourceValidator implements SyncedRecordTypeSourceValidator {
  @Override
  public void validateSyncedSource(SupportsReadOnlyReplicatedRecordType recordType) {
  }

  public Optional<LogicalExpression<?>> validateSourceFilter(
      Expression sourceFilterExpr, SourceSystemConnector<?, ?> connector, String tableName
  ) {
    // Returns empty whatever the expression, connector or table name, so no filter is derived.
    return Optional.empty();
  }

  public Optional<LogicalExpression<?>> validateSourceFilter(
      Expression sourceFilterExpr, SourceSystemConnector<?, ?> connector, String tableName,
      AppianScriptContext ctx) {
    // Gives the same result as the overload without a script context, and ctx is ignored.
    return Optional.empty();
  }

  @Override
  public UnretriableRecordDataSyncException validateSyncedSourceWithFieldCaching(SupportsReadOnlyReplicatedRecordType recordType) {
    // Always null, so no unretriable exception is produced for any record type.
    return null;
  }

  public SourceFieldDifferences sourceFieldDifferences(
      SupportsReadOnlyReplicatedRecordType recordType,
      Optional<List<? extends SourceField>> preFetchedSourceFields
  ) {
    // Three empty lists, so no differences are reported, whatever the prefetched fields hold.
    return new SourceFieldDifferences(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
  }

  public boolean doesTableExist(
      SourceSystemConnector<?, ?> connector, String tableName
  ) {
    return true;
  }

  @Override
  public boolean canSupport(SupportsReadOnlyReplicatedRecordType recordType) {
    // The decision rests only on the source type in the record type's source configuration.
    return RecordSourceType.EXPRESSION.equals(recordType.getSourceConfiguration().getSourceType());
  }

  public boolean underRowLimit(
      SourceSystemConnector<?, ?> connector, String tableName,
      Optional<LogicalExpression<?>> evaluatedSourceFilter, Integer maxNumRecords,
      SupportsReadOnlyReplicatedRecordType recordType
  ) {
    // Always true, without querying the connector or applying the filter or the limit.
    return true;
  }
}
