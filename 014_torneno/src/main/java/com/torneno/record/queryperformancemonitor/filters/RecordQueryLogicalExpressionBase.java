package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.common.query.LogicalOperator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryFilter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryLogicalExpression;

import java.util.List;

/**
 * Built from filters and expressions that are already converted. The wrapped object is always null
 * because the no-arg super constructor is used, and comments default to off.
 */
public class RecordQueryLogicalExpressionBase extends AbstractRecordQueryLogicalExpression<RecordQueryLogicalExpressionTypedValue> {

    private final LogicalOperator logicalOperator;

    /**
     * Constructor for RecordQueryLogicalExpressionBase.
     *
     * This constructor does no additional processing with the filters and logical expressions.
     *
     * @param logicalOperator       the operator used
     * @param logicalExpressions    the logical expressions this logical operator operates on
     * @param filters               the filters this logical operator operates on
     */
    public RecordQueryLogicalExpressionBase(LogicalOperator logicalOperator,
                                            List<RecordQueryLogicalExpression> logicalExpressions,
                                            List<RecordQueryFilter> filters) {
        this.logicalOperator = logicalOperator;

        // A null list is treated as empty. Elements are copied into this object's own lists, so
        // later changes to the caller's list do not affect it.
        if (logicalExpressions != null) {
            this.recordQueryLogicalExpressions.addAll(logicalExpressions);
        }

        if (filters != null) {
            this.recordQueryFilters.addAll(filters);
        }
    }

    @Override
    public String getOperator() {
        // The enum constant name, e.g. "AND".
        return logicalOperator.name();
    }
}
