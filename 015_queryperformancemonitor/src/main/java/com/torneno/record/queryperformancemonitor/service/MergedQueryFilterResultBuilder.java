/*
 * Builds a MergedQueryFilterResult from an optional record type, a query filter, logical filter
 * criteria, search criteria and a search field value.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.Optional;

public interface MergedQueryFilterResultBuilder {

    /**
     * The record type is Optional, so callers pass Optional.empty() when none is known.
     */
    MergedQueryFilterResult buildResult(
            Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
            QueryFilter queryFilter,
            LogicalExpression filterCriteria,
            Value searchCriteria,
            Value searchFieldValue
    );
}
