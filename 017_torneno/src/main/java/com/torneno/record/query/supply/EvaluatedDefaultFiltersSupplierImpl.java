/*
 * Caches evaluated default filters per record type uuid on top of DefaultFilterService. The map
 * and the synchronized lookup make repeated and concurrent requests reuse a single evaluation.
 */
package com.torneno.record.query.supply;

import java.util.HashMap;
import java.util.Map;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.service.DefaultFilterService;

/**
 * Evaluates each record type's default filters once, through the given resolver, and hands the
 * same criteria to every later request for that record type; one instance serves one query.
 */
public class EvaluatedDefaultFiltersSupplierImpl implements EvaluatedDefaultFiltersSupplier {
  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
  /**
   * Holds null results too, so a record type without default filters is also evaluated only once.
   */
  private final Map<String, Criteria> evaluatedByRecordTypeUuid = new HashMap<>();

  public EvaluatedDefaultFiltersSupplierImpl(SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    this.recordTypeResolver = recordTypeResolver;
  }

  @Override
  public synchronized Criteria getEvaluatedDefaultFilters(SupportsReadOnlyReplicatedRecordType recordType,
      DefaultFilterService defaultFilterService) {
    String uuid = recordType.getUuid();
    // containsKey, rather than a null check, lets cached nulls stand. The service passed on the
    // first call for a uuid decides the result, and services passed on later calls are not
    // consulted.
    if (!evaluatedByRecordTypeUuid.containsKey(uuid)) {
      evaluatedByRecordTypeUuid.put(uuid, defaultFilterService.getEvaluatedDefaultFilters(recordType, recordTypeResolver));
    }
    return evaluatedByRecordTypeUuid.get(uuid);
  }
}
