/*
 * Converts a custom-field date difference into a query dateSub call. Parameters 0 and 1 are the
 * two date operands, and parameter 2 names the interval unit, which is mapped to the plural
 * TimeUnit constant name.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Query;
import com.torneno.record.query.service.AdsFilterService;
import com.cognitect.transit.Keyword;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DateDiffQueryRecordFunctionCall extends QueryRecordFunctionCall {
    public DateDiffQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        List<QueryRecordExprTree> parameters = getParameters();
        // The interval is built to its text form, which must be an exact upper-case unit name to
        // match a case.
        String interval = parameters.get(2).buildQueryFunction(adsFilterService).toString();
        final String pluralTimeUnit;
        switch (interval) {
            case "SECOND":
                pluralTimeUnit = "SECONDS";
                break;
            case "MINUTE":
                pluralTimeUnit = "MINUTES";
                break;
            case "DAY":
                pluralTimeUnit = "DAYS";
                break;
            // Any other text, such as HOUR or an unknown unit, falls back to HOURS.
            default:
                pluralTimeUnit = "HOURS";
                break;
        }
        // The operands are passed in parameter order, 0 then 1.
        return Query.Function.dateSub(TimeUnit.valueOf(pluralTimeUnit), parameters.get(0).buildQueryFunction(adsFilterService),
                parameters.get(1).buildQueryFunction(adsFilterService));
    }

    @Override
    public boolean handles(Object value, Keyword mappingFunction) {
        return ":customfielddatediff".equals(mappingFunction.toString());
    }
}
