package com.torneno.record.queryrecordconversion;

import com.appian.data.client.Query;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.cognitect.transit.Keyword;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.impl.KeywordImpl;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parses the query expression tree cdt into a tree of QueryRecordExprTree
 * classes.
 */
public class QueryCDTToQueryRecordExprTreeConverter {
    private final QueryRecordExprTreeClassLists queryRecordExprTreeClassLists;

    /**
     * Nesting levels 0 through 5 are accepted, and level 6 is the first rejected. A rejected level
     * counts as a circular reference if the field's uuid was already recorded. Otherwise it is a
     * max nesting error naming the first nested query-time field.
     */
    private static final Integer MAX_NESTING_LEVEL = 5;

    /**
     * Method that initialize the QueryCDTToQueryRecordExprTreeConverter
     *
     * @param queryRecordExprTreeClassLists contains the lists for QueryRecordFunctionCall and QueryRecordLeafNode that will be used to create QueryRecordExprTree
     */
    public QueryCDTToQueryRecordExprTreeConverter(QueryRecordExprTreeClassLists queryRecordExprTreeClassLists) {
        this.queryRecordExprTreeClassLists = queryRecordExprTreeClassLists;
    };

    /**
     * Public facing method for converting the entire query-expr exprTree cdt
     *
     * @param evalValue Evaluated value
     * @param recordTypeDefinition definition of record
     * @param customField the current custom field being converted
     * @param queryRecordExprTreeConversionParams contains the conversion parameters that will be propagated to all QueryRecordExprTree
     *
     * @return Converted function call
     */
    public QueryRecordFunctionCall convertQueryRecordFunctionCall(Value evalValue,
                                                                  SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                                  ReadOnlyRecordSourceField customField,
                                                                  QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        // The cast fails with ClassCastException if the evaluated value converts to a leaf node
        // rather than a function call.
        return (QueryRecordFunctionCall) convertQueryRecordExprTree(evalValue,
                recordTypeDefinition,
                customField,
                queryRecordExprTreeConversionParams);
    }

    /**
     * Helper method that converts the Query-CDT to the in-memory QueryRecordExprTree
     * tree structure.  Will recursively call itself and construct a tree of QueryRecordExprTree objects structured
     * in the same way as the query-expr exprTree cdt (i.e. not flattened)
     *
     * @param evalValue Evaluated value
     * @param recordTypeDefinition definition of record
     * @param customField the current customfield being converted. this method will be called for nested customfields this as reference
     * @param queryRecordExprTreeConversionParams contains the conversion parameters that will be propagated to all QueryRecordExprTree
     *
     * @return QueryRecordExprTree for the node we've just processed.  Depending on the
     * type of node, will be a:
     *      QueryRecordFunctionCall - If a function
     *      QueryRecordLeafNode - If a terminal like field or literal
     */
    @VisibleForTesting
    public QueryRecordExprTree convertQueryRecordExprTree(Value evalValue,
                                                                      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                                      ReadOnlyRecordSourceField customField,
                                                                      QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {

        final int nestingLevel = queryRecordExprTreeConversionParams.getNestingLevel();
        final ReadOnlyRecordSourceField topLevelCustomField = queryRecordExprTreeConversionParams.getTopLevelCustomField();
        final ReadOnlyRecordSourceField firstNestedQueryTimeCustomField = queryRecordExprTreeConversionParams.getFirstNestedQueryTimeCustomField();

        // Check for maximum nesting depth
        if (nestingLevel > MAX_NESTING_LEVEL) {
            // Here the current field takes the nested-field slot of the circular reference
            // message.
            if (queryRecordExprTreeConversionParams.containsCircularReference(customField.getUuid())) {
                // Throw circular reference error if the custom field was already visited
                throwCircularReferenceError(topLevelCustomField, customField);
            } else {
                throw new AppianRuntimeException(ErrorCode.CUSTOM_FIELD_MAX_NESTING_ERROR, MAX_NESTING_LEVEL, firstNestedQueryTimeCustomField.getFieldName());
            }
        } else if (topLevelCustomField != null // Check for circular reference
                && nestingLevel > 0 // Avoid false positives in recursion handling base case
                && customField.getUuid().equals(topLevelCustomField.getUuid())) {
            // Level 0 is the top-level field itself, so only a match at a deeper level is treated
            // as a cycle.
            throwCircularReferenceError(topLevelCustomField, firstNestedQueryTimeCustomField);
        }

        // Get the deserialized cdt value
        Object evaluatedQueryRecordExprTreeCdt = evalValue.getValue();
        // Only a Record recurses as a function call. Every other value, including a null value,
        // goes to the leaf node classes.
        final boolean isFunctionCall = evaluatedQueryRecordExprTreeCdt instanceof com.torneno.core.data.Record;

        if (isFunctionCall) {
            // update context params for next custom field uuid added
            queryRecordExprTreeConversionParams.addCustomFieldUuid(customField.getUuid());

            // Continue recursion on node that is a function
            Keyword mappingFunction = getMappingFunction((com.torneno.core.data.Record) evaluatedQueryRecordExprTreeCdt);
            QueryRecordExprTreeConversionParams params = queryRecordExprTreeConversionParams;

            // A case function may not appear inside another. Its parameters get params from
            // copyAndSetInMatch, and a nested case under those params throws
            // CUSTOM_FIELD_NESTED_MATCH_ERROR.
            if (Query.Function.CASE.getName().equals(mappingFunction.getName())) {
                if (params.isInMatch()) {
                    throw new AppianRuntimeException(ErrorCode.CUSTOM_FIELD_NESTED_MATCH_ERROR);
                }

                params = queryRecordExprTreeConversionParams.copyAndSetInMatch();
            }

            // Parameters are converted first, depth first, so any error in the subtree aborts
            // before a node class is chosen for this function.
            List<QueryRecordExprTree> queryRecordExprTreeParameters = getParameters(
                    (com.torneno.core.data.Record) evaluatedQueryRecordExprTreeCdt,
                    recordTypeDefinition,
                    customField,
                    params
            );

            return getHandlingFunctionCallClass(evaluatedQueryRecordExprTreeCdt,
                    evalValue,
                    recordTypeDefinition,
                    mappingFunction,
                    queryRecordExprTreeParameters,
                    customField,
                    params
            );
        } else {
            // Get leaf node objects if evaluated cdt is a leaf node type
            return getHandlingLeafNodeClass(evaluatedQueryRecordExprTreeCdt,
                    evalValue,
                    recordTypeDefinition,
                    customField,
                    queryRecordExprTreeConversionParams
            );
        }
    }

    /**
     * Private helper method for getting the QueryRecordFunctionCall class that's
     * appropriate for this particular query-expr cdt
     *
     * @param value type of object
     * @param evalValue Evaluated value
     * @param recordTypeDefinition definition of record
     * @param mappingFunction name of function
     * @param queryRecordExprTreeParameters list of converted QueryRecordExprTree parameters
     * @param customField the current custom field being converted
     * @param queryRecordExprTreeConversionParams contains the conversion parameters that will be propagated to all QueryRecordExprTree
     *
     * @return function call object
     */
    private QueryRecordFunctionCall getHandlingFunctionCallClass(
            Object value,
            Value evalValue,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            Keyword mappingFunction,
            List<QueryRecordExprTree> queryRecordExprTreeParameters,
            ReadOnlyRecordSourceField customField,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        // The first listed class whose handles accepts the node wins, so list order decides when
        // handlers overlap. The listed instance is only a template: copy builds a fresh instance,
        // and setData fills it.
        return (QueryRecordFunctionCall) queryRecordExprTreeClassLists.getFunctionCallClasses().stream()
                .filter(queryRecordFunctionCall -> queryRecordFunctionCall.handles(
                        value, mappingFunction))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Unknown type encountered in query tree during query CDT function call conversion: " +
                                ((com.torneno.core.data.Record) value).getType()))
                .copy(queryRecordExprTreeConversionParams)
                .setData(evalValue, recordTypeDefinition, queryRecordExprTreeParameters, mappingFunction,
                    customField);
    }

    /**
     * Helper method for getting the QueryRecordLeafNode class that's
     * appropriate for this particular query-expr cdt
     *
     * @param value type of object
     * @param evalValue Evaluated value
     * @param recordTypeDefinition definition of record
     * @param customField the current custom field being converted
     * @param queryRecordExprTreeConversionParams contains the conversion parameters that will be propagated to all QueryRecordExprTree
     *
     * @return leaf node object
     */
    @VisibleForTesting
    public QueryRecordLeafNode getHandlingLeafNodeClass(
            Object value,
            Value evalValue,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            ReadOnlyRecordSourceField customField,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        // Leaf handlers are always asked with a null mapping function.
        return (QueryRecordLeafNode) queryRecordExprTreeClassLists.getLeafNodeClasses().stream()
                .filter(queryRecordLeafNode -> queryRecordLeafNode.handles(value, null))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Unknown type encountered in query tree during query CDT literal value conversion: " +
                                value.getClass().getSimpleName()))
                .copy(queryRecordExprTreeConversionParams)
                .setData(evalValue, recordTypeDefinition, Collections.emptyList(), null, customField);
    }

    /**
     * Get all the parameters and iteratively process each
     *
     * @param queryRecordFunctionTypeCdt query-expr exprTree cdt that is about to be processed
     * @param recordTypeDefinition definition of record
     * @param customField custom field being converted
     * @param queryRecordExprTreeConversionParams contains the conversion parameters
     *
     * @return list of converted parameters
     */
    private List<QueryRecordExprTree> getParameters(
            com.torneno.core.data.Record queryRecordFunctionTypeCdt,
            SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
            ReadOnlyRecordSourceField customField,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        // A null parameters field means a function with no arguments, giving an empty list.
        if (queryRecordFunctionTypeCdt.isNull("parameters")) {
            return Collections.emptyList();
        }

        Object parameterObject = queryRecordFunctionTypeCdt.get("parameters");
        // Parameters are stored as a Variant array, and each element is used as a Value. All
        // parameters are converted in order with the same params object and custom field.
        List<Variant> parameters = Arrays.asList((Variant[]) parameterObject);
        return parameters.stream().map(parameter ->
            convertQueryRecordExprTree(
                (Value) parameter,
                recordTypeDefinition,
                customField,
                queryRecordExprTreeConversionParams)).collect(Collectors.toList());
    }

    /**
     * Get the mapping function from query-expr exprTree cdt
     *
     * @param queryRecordFunctionTypeCdt query-expr exprTree cdt that is about to be processed
     *
     * @return Keyword of the function
     */
    private Keyword getMappingFunction(com.torneno.core.data.Record queryRecordFunctionTypeCdt) {
        // A missing mapping function yields the keyword UNUSED rather than null, so getName and
        // handles can still be called on the result.
        if (queryRecordFunctionTypeCdt.isNull("mappingFunction")) {
            return new KeywordImpl("UNUSED");
        }

        Object mappingFunction = queryRecordFunctionTypeCdt.get("mappingFunction");
        // The name is lowercased before the keyword is made, so a stored "CASE" becomes the
        // keyword "case".
        return TransitFactory.keyword(mappingFunction.toString().toLowerCase());
    }

    /**
     * The message arguments are the nested field's name first and the top-level field's name
     * second.
     */
    private void throwCircularReferenceError(ReadOnlyRecordSourceField topLevelCustomField,
                                             ReadOnlyRecordSourceField firstNestedQueryTimeCustomField) {
        throw new AppianRuntimeException(
                ErrorCode.CUSTOM_FIELD_CIRCULAR_REFERENCE_ERROR,
                firstNestedQueryTimeCustomField.getFieldName(),
                topLevelCustomField.getFieldName()
        );
    }
}
