package com.torneno.record.service;

import com.torneno.core.expr.Expression;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;

import java.util.Collection;
import java.util.Set;

/**
 * The service returning all the columns needed to evaluate {@link Expression}(s) against the relevant entity.
 * The expressions are typically in the context of record filters or record views and contain references to columns that needs to be selected from SQL.
 */
public interface RecordColumnDiscovery {

    /**
     * Parses expressions and return the set of columns that would need to be selected from SQL to evaluate them.
     *
     * @param recordTypeDef Data containing normalized storage columns for a given record
     * @param expressions to use to pull out field names
     * @return Column names found in expressions and {@link ReadOnlyRecordSourceField#getStorageColumn} in recordTypeDef.getSourceFields()
     *         which map to the respective storage column.
     */
    public Set<String> getColumns(ReadOnlyRecordTypeWithDefaultFilters recordTypeDef, Collection<Expression> expressions);

    /**
     * Parses expressions and return the set of columns that would need to be selected from SQL to evaluate them.
     *
     * @param recordTypeDef Data containing normalized storage columns for a given record
     * @param expressions to use to pull out field names
     * @param excludeDefaults to exclude the default identifier fields
     * @return Column names found in expressions and {@link ReadOnlyRecordSourceField#getStorageColumn} in recordTypeDef.getSourceFields()
     *         which map to the respective storage column.
     */
    public Set<String> getColumns(ReadOnlyRecordTypeWithDefaultFilters recordTypeDef, Collection<Expression> expressions, boolean excludeDefaults);

    /**
     * Parses expressions and return the set of columns that would need to be selected from SQL to evaluate them.
     * @param recordTypeDef Current version of a record definition for a given record
     * @param expressions to use to pull out field names
     * @return Column names found in expressions and {@link ReadOnlyRecordSourceField#getStorageColumn} in recordTypeDef.getSourceFields()
     *         which map to the respective storage column.
     */
    public Set<String> getColumnsForBindingsQuery(ReadOnlyRecordTypeWithDefaultFilters recordTypeDef, Collection<Expression> expressions);

    /**
     * Parses expressions and return the set of columns that would need to be selected from SQL to evaluate them.
     *
     * @param recordTypeDef Data containing normalized storage columns for a given record
     * @param expressions to use to pull out field names
     * @return Column names found in expressions and {@link ReadOnlyRecordSourceField#getStorageColumn} in recordTypeDef.getSourceFields()
     *         which map to the respective storage column. Excludes {@link ReadOnlyRecordSourceField#getSourceColumn} to prevent a database column
     *         from being selected twice.
     */
    public Set<String> getColumnsWithoutDefaultValue(ReadOnlyRecordTypeWithDefaultFilters recordTypeDef, Collection<Expression> expressions);
}
