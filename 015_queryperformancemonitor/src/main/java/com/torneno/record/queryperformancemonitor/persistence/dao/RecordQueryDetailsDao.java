/*
 * Persistence contract for query detail rows keyed by Long id, with lookup by SHA-256 value,
 * single and batched creation, counting, and deletion by id set or of everything. Every method is
 * transactional, and the interface-level role rule admits only system administrators unless a
 * method widens it.
 */
package com.torneno.record.queryperformancemonitor.persistence.dao;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordQueryDetailsDao extends SpringDao<ReadOnlyRecordQueryDetails, Long> {

    @Transactional
    ReadOnlyRecordQueryDetails getBySha256Value(String sha256Value);

    @Override
    @Transactional
    Long create(ReadOnlyRecordQueryDetails recordQueryDetails);

    @Transactional
    List<Long> createAllWithBatchSize(List<ReadOnlyRecordQueryDetails> recordQueryDetailsList);

    // Overrides the interface-wide role rule so designers, as well as system administrators, may
    // read a single row.
    @Override
    @Transactional
    @RequiresRole(allowForSysAdmins = true, value = { SystemRole.DESIGNER })
    ReadOnlyRecordQueryDetails get(Long id);

    @Transactional
    long count();

    @Transactional
    void deleteAll();

    @Transactional
    void delete(Set<Long> ids);

    @Transactional
    List<Long> getOrphanedDetailIds(int count);
}
