/*
 * Converts a case-style mapping into a query case expression, adding one case for each condition
 * and value pair and then the default value.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Query;
import com.torneno.record.query.service.AdsFilterService;
import com.cognitect.transit.Keyword;

import java.util.List;

public class MatchQueryRecordFunctionCall extends QueryRecordFunctionCall {
    public MatchQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        List<QueryRecordExprTree> params = getParameters();
        final Query.Function.CaseBuilder builder = Query.Function.caseBuilder();
        // Parameters come as condition/value pairs followed by a single default value
        for (int i = 0; i < params.size() - 2; i += 2) {
            // Each condition must build a Query.Filter, or the cast throws ClassCastException.
            builder.addCase((Query.Filter) params.get(i).buildQueryFunction(adsFilterService), params.get(i + 1).buildQueryFunction(adsFilterService));
        }
        return builder.defaultValue(params.get(params.size() - 1).buildQueryFunction(adsFilterService)).build();
    }

    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        // Matched against the Query.Function.CASE keyword by equality.
        return Query.Function.CASE.equals(mappingFunction);
    }
}
