package com.torneno.record.query.supply;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.DefaultFilterService;

/**
 * Retrieves the Criteria of a Record Type's default filters. The Criteria may contain rule inputs that need to be evaluated
 * prior to executing the Criteria in order to resolve the default filter to concrete values.
 */
public interface EvaluatedDefaultFiltersSupplier {

    /**
     * Gets the default filters for the provided record type. Expression-backed default filters using rule inputs will be evaluated
     *
     * @param recordType    current record type
     * @param defaultFilterService  service for getting all the default filters for these user facing record fields
     * @return criteria of the default filters
     */
    Criteria getEvaluatedDefaultFilters(SupportsReadOnlyReplicatedRecordType recordType, DefaultFilterService defaultFilterService);

}
