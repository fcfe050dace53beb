package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.LogicalExpression;
import com.torneno.record.fields.InterchangeableRecordFieldTypes;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceRecordIdGenerator;
import com.torneno.record.sources.schema.SourceTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Access to one external data system's tables and fields. Field caching and record ID generation
 * are opt-in. Override each supports method together with its paired accessor, because the default
 * accessors throw.
 */
public interface SourceSystemConnector<TTable extends SourceTable, TField extends SourceField> {

  /**
   * Integer.MIN_VALUE cannot be a real row count, so check for this value before using a count as
   * a number.
   */
  int ROW_COUNT_UNKNOWN = Integer.MIN_VALUE;

  /**
   * Returns all of the accessible tables from a given source.
   * These tables don't include the schemas from making so caution should be taken using the table names
   * with any data provided by this source as it might be ambiguous.
   * @return the list of accessible tables
   */
  List<TTable> getTables();

  /**
   * Returns true if there is a table with the given name in the underlying source data system.
   *
   * This default implementation includes a call to getTables() so should be overridden if possible for efficiency.
   *
   * @param tableName name of the table
   * @return true if there is a matching table in the underlying source data system, false otherwise.
   */
  default boolean doesTableExist(final String tableName) {
    // Builds a set of every table name on each call, so every call costs a full getTables listing.
    // The match is exact and case-sensitive against SourceTable.getName.
    return getTables().stream()
        .map(SourceTable::getName)
        .collect(Collectors.toSet())
        .contains(tableName);
  }

  /**
   * Returns the fields of a given table name in a schema qualified form. This call is expected to throw exceptions if the source is having connectivity issues
   * It does not check existence of the table. The schemaQualifiedTableName in SourceTable used to find all SourceFields
   * should be used here.
   * @param schemaQualifiedTableName The name of the table in the source, including schema qualifications if needed
   * @return the fields pertaining to that table
   */
  List<TField> getFields(String schemaQualifiedTableName);

  /**
   * By default this does nothing. It can be overriden as needed.
   * @param sourceTableName the table to remove
   */
  default void removeIfCached(String sourceTableName) {
  }

  /**
   * Gets the number of rows on a table given its name
   * @param schemaQualifiedTableName name of the table including schema, if relevant to the specific RDBMS
   * @return number of rows on the table
   */
  int getNumRows(String schemaQualifiedTableName);

  /**
   * Gets the number of rows on a table given its name considering filters from the RecordSource.
   * @param schemaQualifiedTableName    name of the table including schema, if relevant to the specific RDBMS
   * @param evaluatedSourceFilter       LogicalExpression version of the source filter defined with the Record Source
   *                                    object.
   * @return                            number of rows on the table
   */
  default int getNumRows(String schemaQualifiedTableName, LogicalExpression<?> evaluatedSourceFilter) {
    // By default the filter is ignored and the unfiltered count is returned, so the result can be
    // higher than the real filtered count.
    return getNumRows(schemaQualifiedTableName);
  }

  default Map<Long, InterchangeableRecordFieldTypes> getAdditionalInterchangeableRecordFieldTypes() {
    // Returns a new mutable map on each call. An empty map means the connector adds no extra
    // interchangeable types.
    return new HashMap<>();
  }

  default boolean supportsFieldCaching() {
    return false;
  }

  /**
   * Only valid when supportsFieldCaching returns true. Callers should check that first.
   */
  default String getDataSourceKey() {
    throw new UnsupportedOperationException("Cannot retrieve data source key for source that doesn't support field caching");
  }

  default boolean supportsRecordIdGeneration() {
    return false;
  }

  /**
   * Only valid when supportsRecordIdGeneration returns true.
   */
  default List<SourceRecordIdGenerator> getRecordIdGenerators() {
    throw new UnsupportedOperationException("This source doesn't support record ID generation");
  }
}
