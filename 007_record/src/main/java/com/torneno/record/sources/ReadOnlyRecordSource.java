/*
 * Read-only view of a record source: its identity, source type and subtype, field lists, filter
 * and context expressions, refresh schedules and sync settings.
 */
package com.torneno.record.sources;

import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;
import com.torneno.type.ExpressionState;
import com.google.common.collect.ImmutableList;

import java.util.List;

public interface ReadOnlyRecordSource extends ExpressionState {
  Long getId();

  String getUuid();

  String getFriendlyName();

  Long getRecordTypeId();

  RecordSourceType getSourceType();

  RecordSourceSubType getSourceSubType();

  String getSourceUuid();

  String getSourceContextExpr();

  /**
   * Fields come as a combined list and as separate source and custom lists, all Guava
   * ImmutableLists, so they cannot be changed through this view.
   */
  ImmutableList<ReadOnlyRecordSourceField> getSourceAndCustomFieldsReadOnly();

  ImmutableList<ReadOnlyRecordSourceField> getSourceFieldsReadOnly();

  ImmutableList<ReadOnlyRecordSourceField> getCustomFieldsReadOnly();

  ReadOnlyRecordSourceField getRecordIdSourceField();

  String getRecordIdSourceFieldName();

  ImmutableList<String> getSourceFieldNamesReadOnly();

  String getSourceFilterExpr();

  ReadOnlyRecordSourceRefreshSchedule getRefreshSchedule();

  ReadOnlyRecordSourceRefreshSchedule getIncrementalRefreshSchedule();

  /**
   * Boxed Double, so a source may have no rate limit (null).
   */
  Double getReadRateLimit();

  boolean isSkipFailureEnabled();

  boolean supportsIncrementalSync();

  String getRecordIdGeneratorUuid();

  /**
   * The only member that takes fields as input; it returns a ReadOnlyRecordSource rather than
   * changing this one, since the view has no setters.
   */
  ReadOnlyRecordSource copyWithNewSourceAndCustomFields(
      List<ReadOnlyRecordSourceField> newSourceAndCustomFields);
}
