/*
 * Declares record type lookups: a filtered, paged list of record types, a map from record type ids
 * to uuids, and a single definition found by URL stub.
 */
package com.torneno.record.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.entities.GovernanceRecordTypeQueryResult;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Map;

public interface GovernanceRecordTypeLookup {
  GovernanceRecordTypeQueryResult getRecordTypesForGovernancePage(
      final String queryFilter,
      final PagingInfo pagingInfo
  );

  Map<Long, String> getRecordTypeUuidsFromIds(final Long... recordTypeIds);

  ReadOnlyRecordTypeDefinition getByUrlStubForGovernancePage(final String urlStub);
}
