/*
 * Reads and counts the stored versions of record types by uuid, through a Spring DAO over
 * ReadOnlyHistoricalRecordTypeDefinition keyed by Long ids. Callers can run a generic query, page
 * through versions, map ids to version numbers and read the upper and lower bounds on the number
 * of versions kept per record type.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.persistence.SpringDao;
import com.torneno.common.query.Query;
import com.torneno.record.domain.ReadOnlyHistoricalRecordTypeDefinition;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;

/**
 * Stores the saved versions of record type definitions; the versions of a record type share its
 * uuid and are numbered in the order they were saved.
 */
public interface HistoricalRecordTypeDefinitionDao extends SpringDao<ReadOnlyHistoricalRecordTypeDefinition, Long> {
  PropertiesSubset query(Query query);

  /** Version ids to version numbers (1 for the oldest), with the placeholder id of the current one. */
  Map<Long, Integer> getVersionIdToVersionNumMapping(String uuid);

  /** The version ids of the record type, oldest first. */
  List<Long> getAllIdsByUuid(String uuid);

  /**
   * Returns one page of the record type's versions, as pagingInfo selects it.
   */
  List<ReadOnlyHistoricalRecordTypeDefinition> getAllByUuidWithPaging(String uuid, PagingInfo pagingInfo);

  /**
   * Returns how many stored versions belong to the record type with this uuid.
   */
  int countByCurrentRecordTypeUuid(String uuid);

  int getMaxVersionsPerRecordType();

  int getMinVersionsPerRecordType();
}
