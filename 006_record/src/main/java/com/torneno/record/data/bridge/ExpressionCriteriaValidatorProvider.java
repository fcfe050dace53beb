/*
 * Supplies the fixed set of criteria classes accepted for expression queries: logical expressions,
 * filters and searches. The list is built once in a static block, and every call to
 * getValidCriteriaTypes returns that same immutable instance.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Search;
import com.torneno.common.query.TypedValueCriteriaValidatorProvider;
import com.google.common.collect.ImmutableList;

public class ExpressionCriteriaValidatorProvider extends TypedValueCriteriaValidatorProvider {

    private static final ImmutableList<Class> VALID_CRITERIA_TYPES;

    static {
        ImmutableList.Builder<Class> builder = new ImmutableList.Builder<Class>();
        builder.add(
                LogicalExpression.class,
                Filter.class,
                Search.class
        );

        VALID_CRITERIA_TYPES = builder.build();
    }

    public ImmutableList<Class> getValidCriteriaTypes() {
        return VALID_CRITERIA_TYPES;
    }
}
