/*
 * Declares how query Criteria, or a single operator-and-value condition, become a data-client
 * Query.Filter. Every method takes the record type being queried and a record type resolver
 * alongside its input.
 */
package com.torneno.record.query.service;

import com.appian.data.client.Query;
import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.types.ads.Property;

public interface AdsFilterService {
    Query.Filter translateCriteriaToAdsFilter(Criteria criteria, SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver);

    /**
     * By its name, this differs from translateCriteriaToAdsFilter by leaving the record type's
     * default filters out of the result.
     */
    Query.Filter translateCriteriaToAdsFilterWithoutDefaultFilters(Criteria criteria, SupportsReadOnlyReplicatedRecordType recordType, SupportsReplicatedRecordTypeResolver recordTypeResolver);

    /**
     * Builds one filter from an operator, an ADS column, a property and a value; not asks for the
     * condition to be negated.
     */
    Query.Filter generateQueryFilter(
            String operator,
            SupportsReadOnlyReplicatedRecordType recordType,
            SupportsReplicatedRecordTypeResolver recordTypeResolver,
            boolean not,
            String adsColumn,
            Property property,
            Object val
    );
}
