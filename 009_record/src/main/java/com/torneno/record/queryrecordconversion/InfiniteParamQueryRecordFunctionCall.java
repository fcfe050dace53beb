/*
 * Converts variadic arithmetic, coalesce and concatenation nodes into query functions. Concat
 * takes all built parameters in one call. The other functions are binary, so getFunction folds
 * more than two parameters into nested calls.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Query;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.record.query.service.AdsFilterService;
import com.cognitect.transit.Keyword;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class InfiniteParamQueryRecordFunctionCall extends QueryRecordFunctionCall {
    /**
     * Compared with the node's mapping function by Keyword equality, so the keyword must be one of
     * these exact constants.
     */
    private static final Set<Keyword> SUPPORTED_MAPPING_FUNCTIONS = ImmutableSet.ofArray(new Keyword[]{
            Query.Function.COALESCE, Query.Function.ADD, Query.Function.DIFF, Query.Function.MULT, Query.Function.DIV, Query.Function.CONCAT});

    public InfiniteParamQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        List<QueryRecordExprTree> params = getParameters();
        Keyword mappingFunction = getMappingFunction();
        return getFunction(adsFilterService, params, mappingFunction);
    }

    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        return SUPPORTED_MAPPING_FUNCTIONS.contains(mappingFunction);
    }

    private Query.Function getFunction(AdsFilterService adsFilterService, List<QueryRecordExprTree> params, Keyword mappingFunction) {
        // Fewer than two parameters is rejected for every function, concat included.
        if (params.size() < 2) {
            throw new RuntimeException("Must pass at least two parameters to query function " + mappingFunction.getName());
        }
        // Concat is not nested: concat(a, b, c) builds one call with a list of the three built
        // parameters.
        if (Query.Function.CONCAT.equals(mappingFunction)) {
            return Query.Function.concat(params.stream()
                    .map(param -> param.buildQueryFunction(adsFilterService))
                    .collect(Collectors.toList()));
        } else if (params.size() == 2) {
            Object param1 = params.get(0).buildQueryFunction(adsFilterService);
            Object param2 = params.get(1).buildQueryFunction(adsFilterService);
            return Query.Function.of(mappingFunction, param1, param2);
        }
        // Nest the parameters as a left-associated chain of binary calls
        Object param1 = getFunction(adsFilterService, params.subList(0, params.size() - 1), mappingFunction);
        // For example, add(a, b, c, d) becomes add(add(add(a, b), c), d). Each sublist keeps at
        // least two items, so the size check holds. Recursion depth grows with the parameter
        // count.
        return Query.Function.of(mappingFunction, param1, params.get(params.size() - 1).buildQueryFunction(adsFilterService));
    }
}
