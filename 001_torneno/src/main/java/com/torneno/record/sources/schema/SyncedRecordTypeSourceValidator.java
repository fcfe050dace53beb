/*
 * Contract for checking a synced record type's source against its datasource. Methods validate the
 * whole source, turn a source filter expression into an optional logical expression, compare
 * record fields with datasource fields, and check that a table exists and stays under a row limit.
 * Each method works through a SourceSystemConnector and a schema-qualified table name.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;

import java.util.List;
import java.util.Optional;

/**
 * Checks a synced record type's source against its datasource. canSupport reports which
 * record types (by source type or sync settings) an implementation handles.
 */
public interface SyncedRecordTypeSourceValidator {

  void validateSyncedSource(SupportsReadOnlyReplicatedRecordType sourceRecordType);

  Optional<LogicalExpression<?>> validateSourceFilter(Expression sourceFilter,
      SourceSystemConnector<?, ?> sourceSystemConnector, String tableWithSchemaQualification);

  /**
   * Same as the overload above but evaluates with the given script context.
   */
  Optional<LogicalExpression<?>> validateSourceFilter(Expression sourceFilter,
                                  SourceSystemConnector<?, ?> sourceSystemConnector, String tableWithSchemaQualification,
                                  AppianScriptContext ctx);

  /**
   * The exception is returned as a value, not declared as thrown.
   */
  UnretriableRecordDataSyncException validateSyncedSourceWithFieldCaching(SupportsReadOnlyReplicatedRecordType sourceRecordType);

  /**
   * The cached fields are optional and may be absent. The result holds the field mismatches, the
   * unmapped source fields and the filter mismatches.
   */
  SourceFieldDifferences sourceFieldDifferences(SupportsReadOnlyReplicatedRecordType recordTypeWithSource,
                                                Optional<List<? extends SourceField>> optionalCachedSourceFields);

  boolean doesTableExist(SourceSystemConnector<?, ?> sourceSystemConnector, String tableWithSchemaQualification);

  boolean canSupport(SupportsReadOnlyReplicatedRecordType recordType);

  /**
   * preEvaluatedSourceFilter has the type validateSourceFilter returns. rowLimit is boxed and so
   * may be null.
   */
  boolean underRowLimit(final SourceSystemConnector<?, ?> sourceSystemConnector, final String schemaQualifiedTableName,
                        final Optional<LogicalExpression<?>> preEvaluatedSourceFilter,
                        Integer rowLimit, SupportsReadOnlyReplicatedRecordType sourceRecordType);
}
