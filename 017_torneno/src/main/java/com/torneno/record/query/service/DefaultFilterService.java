package com.torneno.record.query.service;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

/**
 * Evaluates the default filters that a record type's designer configured.
 */
public interface DefaultFilterService {
  /**
   * @return the record type's default filters evaluated into criteria, or null when it has none
   */
  Criteria getEvaluatedDefaultFilters(SupportsReadOnlyReplicatedRecordType recordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
