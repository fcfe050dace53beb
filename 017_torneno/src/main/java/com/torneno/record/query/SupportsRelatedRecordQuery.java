/*
 * Exposes what running a query on a synced record type needs: the record type and its resolver,
 * projections, criteria, paging and whether to fetch a total count. It also carries the query
 * uuid, the query source, top-level options, the synced record service and a consumer for callers
 * that take instances one by one.
 */
package com.torneno.record.query;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.RecordQuerySource;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.service.SyncedUserRecordService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import java.util.List;
import java.util.Map;

/**
 * A query against a synced record type that may reach into related record types through its
 * projections and criteria.
 */
public interface SupportsRelatedRecordQuery {
  SupportsReadOnlyReplicatedRecordType getRecordTypeDefinition();

  List<ComplexRecordProjection> getProjections();

  PagingInfo getPagingInfo();

  Criteria getCriteria();

  boolean fetchTotalCount();

  SupportsReplicatedRecordTypeResolver getRecordTypeResolver();

  boolean useUnpersistedRls();

  RecordQuerySource getRecordQuerySource();

  String getQueryUuid();

  RecordInstanceConsumer getRecordInstanceConsumer();

  Map<String, Object> getTopLevelOptions();

  SyncedUserRecordService getSyncedRecordService();
}
