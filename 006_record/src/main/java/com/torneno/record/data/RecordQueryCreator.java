package com.torneno.record.data;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Query;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/**
 * Both methods take facet option ids, and the record type's facets decide which options those ids
 * select.
 */
public interface RecordQueryCreator {

    /**
     * Create a query that represents the given facet options for the provided record type.
     */
    Query<TypedValue> createQuery(RecordTypeWithFacets recordType, List<String> facetOptionIds);

    /**
     * Create query criteria from the filters of the given facet options for the provided record type.
     */
    Criteria createQueryCriteriaForUserFilters(RecordTypeWithFacets recordType, List<String> facetOptionIds);
}
