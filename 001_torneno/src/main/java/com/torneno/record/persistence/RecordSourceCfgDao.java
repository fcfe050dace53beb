/*
 * Declares queries that count record types using features such as source filters, rate limits and
 * record id generators.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
@AuthzTargetInterface
public interface RecordSourceCfgDao extends SpringDao<ReadOnlyRecordSource, Long> {
  /**
   * Each row is an untyped Object array; callers must know the column order, which this interface
   * does not state.
   */
  List<Object[]> getRecordTypeWithSourceFiltersCountGroupedBySourceType();
  long getRecordTypeWithRateLimitCount();
  long getRecordTypeWithRrsfCount();
  long getRecordTypeWithSkipFailureEnabledCount();
  List<Object[]> getSourceTypeAndUuid();
  List<Object[]> getSourceTypeSubTypeAndUuid();
  long getRecordTypesWithRecordIdGeneratorCount();
}
