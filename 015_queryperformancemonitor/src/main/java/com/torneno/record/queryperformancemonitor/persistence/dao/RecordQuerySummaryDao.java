/*
 * Persistence contract for query summary rows keyed by String, covering filtered paged reads and
 * total counts driven by a RecordQuerySummaryCriteriaBuilder, batched creation returning keys,
 * counting, and deletion by key set or of everything.
 */
package com.torneno.record.queryperformancemonitor.persistence.dao;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordQuerySummaryDao extends SpringDao<ReadOnlyRecordQuerySummary, String> {

    // Designers, besides system administrators, may run the filtered reads and counts; the other
    // methods keep the interface-level rule.
    @Transactional
    @RequiresRole(allowForSysAdmins = true, value = { SystemRole.DESIGNER })
    List<ReadOnlyRecordQuerySummary> getRecordQuerySummaries(RecordQuerySummaryCriteriaBuilder criteriaBuilder, PagingInfo pagingInfo);

    @Transactional
    @RequiresRole(allowForSysAdmins = true, value = { SystemRole.DESIGNER })
    long getTotalCount(RecordQuerySummaryCriteriaBuilder criteriaBuilder);

    @Transactional
    List<String> createAllWithBatchSize(List<ReadOnlyRecordQuerySummary> recordQuerySummaries);

    @Transactional
    void deleteAll();

    @Transactional
    void delete(Set<String> uuids);

    @Transactional
    long count();

    // Both batch lookups take an int count and return String keys, the same type that
    // delete(Set<String>) accepts.
    @Transactional
    List<String> getBatchOlderThanStartTime(long startTime, int count);

    @Transactional
    List<String> getBatchOfOldestQueries(int count);

}
