/*
 * Translates query criteria into process-analytics filters for record queries. getFilterHandler
 * maps a FilterOperator to one stateless singleton subclass. That subclass supplies the matching
 * SimpleColumnFilter comparison type and, for the text-match operators, rewrites the value into a
 * wildcard pattern. criteriaToFilters walks a Criteria tree recursively: each leaf Filter is
 * resolved to a column through the bridge and converted by its handler, while each AND and OR
 * expression gathers its converted children into a nested logical filter. The handlers hold no
 * per-call state, so one instance per operator is reused for every query.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.dml.Dml;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.SimpleColumnFilter;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * Base for one handler per filter operator; subclasses say whether records accept the operator,
 * which operator they stand for and which comparison type it becomes.
 */
public abstract class FilterHandler {

    /**
     * Read by validateOperation; each handler in this class returns true.
     */
    public abstract boolean isValid();

    protected abstract FilterOperator getFilterOperator();

    protected abstract SimpleColumnFilter.ComparisonType getComparisonType();

    /**
     * Returns the shared singleton for the operator. A null operator throws NullPointerException
     * when the switch reads it.
     */
    public static FilterHandler getFilterHandler(FilterOperator op) {
        switch (op) {
            case EQUALS: return FilterOperatorEquals.INSTANCE;
            case NOT_EQUALS: return FilterOperatorNotEquals.INSTANCE;
            case IS_NULL: return FilterOperatorIsNull.INSTANCE;
            case NOT_NULL: return FilterOperatorNotNull.INSTANCE;
            case LESS_THAN: return FilterOperatorLessThan.INSTANCE;
            case LESS_EQUALS_THAN: return FilterOperatorLessThanEquals.INSTANCE;
            case GREATER_THAN: return FilterOperatorGreaterThan.INSTANCE;
            case GREATER_EQUALS_THAN: return FilterOperatorGreaterThanEquals.INSTANCE;
            case BETWEEN: return FilterOperatorBetween.INSTANCE;
            case INCLUDES: return FilterOperatorIncludes.INSTANCE;
            case NOT_INCLUDES: return FilterOperatorNotIncludes.INSTANCE;
            case STARTS_WITH: return FilterOperatorStartsWith.INSTANCE;
            case NOT_STARTS_WITH: return FilterOperatorNotStartsWith.INSTANCE;
            case ENDS_WITH: return FilterOperatorEndsWith.INSTANCE;
            case NOT_ENDS_WITH: return FilterOperatorNotEndsWith.INSTANCE;
            case IN: return FilterOperatorIn.INSTANCE;
            case NOT_IN: return FilterOperatorNotIn.INSTANCE;
            // Reached only by operators that have no case above.
            default: throw new IllegalArgumentException("Invalid FilterOperator");
        }
    }

    /**
     * Default conversion: passes the caller's value through unchanged with this handler's
     * comparison type. IsNull, NotNull and the text-match handlers override it to replace or
     * rewrite the value.
     */
    public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
        return new SimpleColumnFilter(columnLocalId, getComparisonType(), value, true);
    }

    /** Rejects a filter on the field when records do not support this operator. */
    public void validateOperation(String fieldDotNotation, Type leftType, TypedValue value) {
        // Throws an error carrying the field path and the operator's symbol whenever isValid is
        // false; with the handlers defined here that does not happen.
        if (!isValid()) {
            throw new AppianRuntimeException(ErrorCode.QUERY_RECORD_FILTER_INVALID_OPERATOR, fieldDotNotation, getFilterOperator().getSymbol());
        }
    }

    /**
     * Public entry point that converts a whole criteria tree into the top-level filter array,
     * accumulating from Dml.take(0, Filter.class). For AND(a = 1, OR(b < 2, c > 3)) the result
     * holds one LogicalAndFilter whose conditions are the filter for a and a LogicalOrFilter
     * holding the filters for b and c.
     */
    public static Filter[] criteriaToFilters(AbstractQueryBridge bridge, Criteria c) {
        return criteriaToFilters(bridge, c, (Filter[]) Dml.take(0, Filter.class));
    }

    /**
     * Recursive worker: converts c and returns filters with the converted result joined on;
     * callers reassign the returned array, as the loop below does.
     */
    private static Filter[] criteriaToFilters(AbstractQueryBridge bridge, Criteria c, Filter[] filters) {
        if (c instanceof com.torneno.common.query.Filter) {
            com.torneno.common.query.Filter f = (com.torneno.common.query.Filter) c;
            // The bridge resolves the field and operator to an analytics column; its local id is
            // what the column filter references.
            Column col = bridge.getFilterColumn(f.getField(), f.getOperator());
            // The filter value must be a TypedValue, otherwise this cast throws
            // ClassCastException.
            TypedValue tv = (TypedValue) f.getValue();
            FilterHandler filterOperatorHandler = getFilterHandler(f.getOperator());
            // The result of Dml.join replaces filters, so the returned array carries this leaf's
            // column filter.
            filters = (Filter[]) Dml.join(filters, filterOperatorHandler.toSimpleColumnFilter(col.getLocalId(), tv), Filter.class);
        } else if (c instanceof LogicalExpression) {
            LogicalExpression le = (LogicalExpression) c;
            switch (le.getOperator()) {
                case AND:
                case OR:
                    List<Criteria> conditions = le.getConditions();
                    // Children are collected in their own array so they end up inside the logical
                    // filter rather than beside it in the parent's array.
                    Filter[] conditionsArray = (Filter[]) Dml.take(0, Filter.class);
                    // An AND or OR with null or no conditions adds nothing: the expression is
                    // dropped and filters comes back unchanged.
                    if (null != conditions && 0 < conditions.size()) {
                        for (Criteria cc : conditions) {
                            conditionsArray = criteriaToFilters(bridge, cc, conditionsArray);
                        }
                        // The operator picks the wrapper: AND yields LogicalAndFilter and OR
                        // yields LogicalOrFilter, each holding the converted children in their
                        // original order.
                        filters = (Filter[]) Dml.join(filters, (LogicalOperator.AND == le.getOperator()
                                ? new AbstractLogicalFilter.LogicalAndFilter(conditionsArray)
                                : new AbstractLogicalFilter.LogicalOrFilter(conditionsArray)), Filter.class);
                    }
                    // Without this break, AND and OR would fall into the NOT case and throw.
                    break;
                // NOT has no analytics counterpart here, so the whole query is rejected with
                // UnsupportedOperationException naming the expression.
                case NOT:
                    throw new UnsupportedOperationException("Records don't support this type of operator: " +
                            le.getOperator().name() + " : " + c);
            }
        } else {
            // Any criteria that is neither a Filter nor a LogicalExpression, such as a Search, is
            // rejected here. A null c also lands here and fails on toString with
            // NullPointerException.
            throw new UnsupportedOperationException("Records don't support this criteria: " + c.toString());
        }
        return filters;
    }

    /**
     * Each handler keeps a private singleton INSTANCE; getFilterHandler can read it because
     * private members of nested classes are visible to the enclosing class.
     */
    static class FilterOperatorEquals extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorEquals();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.EQUALS;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.EQUAL;
        }
    }

    static class FilterOperatorNotEquals extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorNotEquals();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_EQUALS;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.NOT_EQUAL;
        }
    }

    static class FilterOperatorIsNull extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorIsNull();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.IS_NULL;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.EQUAL;
        }

        private static final TypedValue BOOLEAN_TRUE = new TypedValue(AppianTypeLong.BOOLEAN, 1L);

        @Override
        public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
            // IS_NULL ignores the caller's value and compares the column for equality with the
            // boolean true value 1L.
            return new SimpleColumnFilter(columnLocalId, getComparisonType(), BOOLEAN_TRUE, true);
        }
    }

    static class FilterOperatorNotNull extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorNotNull();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_NULL;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.EQUAL;
        }

        private static final TypedValue BOOLEAN_FALSE = new TypedValue(AppianTypeLong.BOOLEAN, 0L);

        @Override
        public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
            // NOT_NULL mirrors IS_NULL but compares for equality with boolean false, 0L; the
            // caller's value is again ignored.
            return new SimpleColumnFilter(columnLocalId, getComparisonType(), BOOLEAN_FALSE, true);
        }
    }

    static class FilterOperatorLessThan extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorLessThan();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.LESS_THAN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.LESS_THAN;
        }
    }

    static class FilterOperatorLessThanEquals extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorLessThanEquals();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.LESS_EQUALS_THAN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.LESS_THAN_OR_EQUAL;
        }
    }

    static class FilterOperatorGreaterThan extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorGreaterThan();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.GREATER_THAN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.GREATER_THAN;
        }
    }

    static class FilterOperatorGreaterThanEquals extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorGreaterThanEquals();

        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.GREATER_EQUALS_THAN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.GREATER_THAN_OR_EQUAL;
        }
    }

    static class FilterOperatorBetween extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorBetween();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.BETWEEN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.BETWEEN;
        }
    }

    /**
     * INCLUDES becomes a LIKE match on the escaped value wrapped in * on both sides.
     */
    static class FilterOperatorIncludes extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorIncludes();

        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.INCLUDES;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.LIKE;
        }

        /**
         * The value must hold a String, or the cast throws ClassCastException. Example: a*b
         * becomes *a[*]b*, so the literal asterisk is matched while the outer ones match any text;
         * an empty string becomes **.
         */
        public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
            // escape special KDB wildcards and surround with * wildcards
            String constant = (String) value.getValue();
            constant = escapeKWildcardCharacters(constant);
            constant = "*" + constant + "*";
            // The rewritten pattern keeps the instance type of the original value.
            TypedValue tv = new TypedValue(value.getInstanceType(), constant);
            return new SimpleColumnFilter(columnLocalId, getComparisonType(), tv, true);
        }
    }

    /**
     * Inherits isValid and the wildcard rewrite from FilterOperatorIncludes, so only the operator
     * and the NOT_LIKE comparison differ.
     */
    static class FilterOperatorNotIncludes extends FilterOperatorIncludes {
        private static final FilterHandler INSTANCE = new FilterOperatorNotIncludes();

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_INCLUDES;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.NOT_LIKE;
        }
    }

    static class FilterOperatorStartsWith extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorStartsWith();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.STARTS_WITH;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.LIKE;
        }

        /**
         * STARTS_WITH escapes the value and then appends a trailing *, for example ab? becomes
         * ab[?]*.
         */
        public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
            // escape special KDB wildcards and append * wildcard
            String constant = (String) value.getValue();
            constant = escapeKWildcardCharacters(constant);
            constant = constant + "*";
            TypedValue tv = new TypedValue(value.getInstanceType(), constant);
            return new SimpleColumnFilter(columnLocalId, getComparisonType(), tv, true);
        }
    }

    /**
     * Reuses the starts-with rewrite and validity from its parent, changing only the operator and
     * the NOT_LIKE comparison.
     */
    static class FilterOperatorNotStartsWith extends FilterOperatorStartsWith {
        private static final FilterHandler INSTANCE = new FilterOperatorNotStartsWith();

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_STARTS_WITH;
        }
        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.NOT_LIKE;
        }
    }

    static class FilterOperatorEndsWith extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorEndsWith();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.ENDS_WITH;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.LIKE;
        }

        /**
         * ENDS_WITH escapes the value and then prepends *, for example [x] becomes *[[]x[]].
         */
        public SimpleColumnFilter toSimpleColumnFilter(Integer columnLocalId, TypedValue value) {
            // escape special KDB wildcards and prepend a * wildcard
            String constant = (String) value.getValue();
            constant = escapeKWildcardCharacters(constant);
            constant = "*" + constant;
            TypedValue tv = new TypedValue(value.getInstanceType(), constant);
            return new SimpleColumnFilter(columnLocalId, getComparisonType(), tv, true);
        }
    }

    /**
     * Reuses the ends-with rewrite from its parent, changing only the operator and the comparison.
     */
    static class FilterOperatorNotEndsWith extends FilterOperatorEndsWith {
        private static final FilterHandler INSTANCE = new FilterOperatorNotEndsWith();

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_ENDS_WITH;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.NOT_LIKE;
        }

    }

    /**
     * IN and NOT_IN pass the value through unchanged via the default conversion.
     */
    static class FilterOperatorIn extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorIn();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.IN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.IN;
        }
    }

    static class FilterOperatorNotIn extends FilterHandler {
        private static final FilterHandler INSTANCE = new FilterOperatorNotIn();

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        protected FilterOperator getFilterOperator() {
            return FilterOperator.NOT_IN;
        }

        @Override
        protected SimpleColumnFilter.ComparisonType getComparisonType() {
            return SimpleColumnFilter.ComparisonType.NOT_IN;
        }
    }

    /**
     * Makes the four pattern characters *, ?, [ and ] literal by enclosing each in brackets, for
     * example a*b? becomes a[*]b[?]. Null and empty strings are returned as given.
     */
    @VisibleForTesting
    static final String escapeKWildcardCharacters(String str) {
        if (null == str || str.isEmpty()) return str;
        // need to deal with surrogate pairs encodings, so don't replace with re
        int codepoint;
        int count;
        StringBuilder sb = new StringBuilder(str.length());
        // Walks by char index but reads code points, so a supplementary character is copied as its
        // two surrogate chars and never inspected by the switch.
        for (int i=0; i<str.length(); i++) {
            codepoint = str.codePointAt(i);
            count = Character.charCount(codepoint);
            // For a two-char code point, the extra i++ here plus the loop's own increment step
            // past both surrogates.
            if (2 == count) {
                // copy unicode character from surrogate pair and advance by one
                sb.append(str.charAt(i++)).append(str.charAt(i));
            } else { // count == 1
                // Only single-char code points reach this switch.
                switch (str.charAt(i)) {
                    case '*': sb.append("[*]"); break;
                    case '?': sb.append("[?]"); break;
                    case '[': sb.append("[[]"); break;
                    case ']': sb.append("[]]"); break;
                    default: sb.append(str.charAt(i));
                }
            }
        }
        return sb.toString();
    }

}
