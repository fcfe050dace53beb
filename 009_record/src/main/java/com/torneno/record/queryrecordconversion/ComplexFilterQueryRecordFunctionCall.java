/*
 * Converts an and/or node into one combined query filter by building each child parameter and
 * joining the results. Matching is case-insensitive on the keyword name, and each child must
 * itself build a Query.Filter.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Query;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.record.query.service.AdsFilterService;
import com.cognitect.transit.Keyword;

import java.util.List;
import java.util.Set;

public class ComplexFilterQueryRecordFunctionCall extends QueryRecordFunctionCall {
    /**
     * Names are lower case, and handles lower-cases the keyword name before checking it.
     */
    public static final Set<String> SUPPORTED_MAPPING_FUNCTIONS = ImmutableSet.ofArray(new String[]{"and", "or"});

    public ComplexFilterQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        List<QueryRecordExprTree> params = getParameters();
        Keyword mappingFunction = getMappingFunction();
        return getFilter(adsFilterService, params, mappingFunction.getName().toLowerCase());
    }

    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        return SUPPORTED_MAPPING_FUNCTIONS.contains(mappingFunction.getName().toLowerCase());
    }

    private Query.Filter getFilter(AdsFilterService adsFilterService, List<QueryRecordExprTree> params, String mappingFunction) {
        // Children are built in order. A child that returns something other than a Query.Filter
        // makes the array store fail with ArrayStoreException.
        final Query.Filter[] paramsAsFilters = params.stream()
                .map(param -> param.buildQueryFunction(adsFilterService))
                .toArray(Query.Filter[]::new);
        // Anything other than "and" becomes or, which holds only because handles admits just these
        // two names.
        if (mappingFunction.equals("and")) {
            return Query.Filter.and(paramsAsFilters);
        }
        return Query.Filter.or(paramsAsFilters);
    }
}
