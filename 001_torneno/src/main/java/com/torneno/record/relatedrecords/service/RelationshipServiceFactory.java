package com.torneno.record.relatedrecords.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.DefaultFilterService;

/**
 * Class that contains all the methods on how to
 * retrieve the designated implementation
 * of the RecordRelationshipService
 */
public interface RelationshipServiceFactory {

  /**
   * @return an implementation of a RecordRelationshipService
   */
  RecordRelationshipService get();

  /**
   * @param defaultFilterService used to load default filters
   * @return an implementation of a RecordRelationshipService
   */
  RecordRelationshipService getWithDefaultFilters(DefaultFilterService defaultFilterService);

  /**
   * @param recordType used to determine implementation
   * @return an implementation of a RecordRelationshipService
   */
  RecordRelationshipService get(SupportsReadOnlyReplicatedRecordType recordType);
}
