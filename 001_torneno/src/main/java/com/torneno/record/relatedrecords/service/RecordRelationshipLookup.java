package com.torneno.record.relatedrecords.service;

import java.util.List;

/**
 * Service for only querying records that have defined relationships
 */
public interface RecordRelationshipLookup {

  /**
   * Gets ids of Record Types that have one or more defined relationships
   */
  List<Long> getIdsOfRecordTypesWithRelationships();
}
