package com.torneno.record.query.service;

import com.torneno.common.query.Criteria;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.List;

/**
 * No checked exceptions are declared, so implementations can only report invalid sorts or criteria
 * with unchecked exceptions.
 */
public interface RecordQueryValidationService {
    /**
     * Verifies that the sort fields for an action data query are valid
     */
    void validateSortInfo(List<SortInfo> sortInfos);

    /**
     * Verifies that the criteria from a query are valid
     *
     * @param originalCriteria criteria used in a query. The original from the user, the internal function may transform it
     * @return validated criteria. The criteria that has had pre-filters and transforms applied.
     */
    Criteria getValidatedCriteria(Criteria originalCriteria);
}
