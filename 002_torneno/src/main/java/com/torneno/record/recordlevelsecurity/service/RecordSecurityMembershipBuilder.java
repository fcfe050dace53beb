package com.torneno.record.recordlevelsecurity.service;

import com.appian.data.client.Query;
import com.torneno.type.cdt.RecordRowLevelSecurityMembershipFilter;

/**
 * convertDataCriteriaToAdsFilter resets the filter and the data criteria, so the builder carries
 * state between calls and call order changes the results.
 */
public interface RecordSecurityMembershipBuilder {

    /**
     * Builds the Filter based on the input CDT
     * @param membershipFilter CDT to convert to Filter
     * @return Ads filter
     */
    Query.Filter buildFromCdtWithDataCriteria(RecordRowLevelSecurityMembershipFilter membershipFilter);

    /**
     * Builds the filter based on provided filter
     * @param filter input filter
     * @return Ads filter
     */
    Query.Filter buildFromFilterWithDataCriteria(Query.Filter filter);

    /**
     * Resets the ultra filter and data criteria
     * @return Ads filter
     */
    Query.Filter convertDataCriteriaToAdsFilter();

}
