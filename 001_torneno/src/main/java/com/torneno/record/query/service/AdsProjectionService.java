/*
 * Declares two ways of writing ComplexRecordProjection lists into a Query the caller already
 * holds. Both methods return void, so the passed Query is what they change.
 */
package com.torneno.record.query.service;

import com.appian.data.client.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.List;

public interface AdsProjectionService {
    /**
     * Adds the projections without grouping; addProjectionsToQueryWithGrouping is the grouped
     * counterpart.
     */
    void addProjections(
            List<ComplexRecordProjection> projections,
            Query adsQuery,
            SupportsReadOnlyReplicatedRecordType recordType,
            SupportsReplicatedRecordTypeResolver recordTypeResolver
    );

    /**
     * Adds the list of projections to the specified ADS Query, using grouping.
     */
    void addProjectionsToQueryWithGrouping(
            List<ComplexRecordProjection> projections,
            Query adsQuery,
            SupportsReadOnlyReplicatedRecordType recordType,
            SupportsReplicatedRecordTypeResolver recordTypeResolver
    );
}
