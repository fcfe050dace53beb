package com.torneno.record.query;

import com.torneno.common.query.Criteria;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Optional;

/**
 * Associates the query result {@link DataSubset} with the optional search {@link Criteria}.
 */
public record QueryResultWithMetadata(DataSubset<TypedValue, TypedValue> queryResultTypedValueDataSubset, Optional<Criteria> searchCriteria) {
}
