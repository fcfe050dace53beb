package com.torneno.record.data;

import com.torneno.common.query.Facet;
import com.torneno.common.query.Query;
import com.torneno.record.domain.RecordTypeWithFacets;

import java.util.List;

/**
 * Calculates the facets of a record type.
 *
 * @param <T> the type used by the data source for the records
 */
public interface FacetsCalculator<T> {

    /**
     * Looks up the facets of the given record type for the given query.
     */
    List<Facet<T>> getFacets(RecordTypeWithFacets recordType, Query<T> query);

}
