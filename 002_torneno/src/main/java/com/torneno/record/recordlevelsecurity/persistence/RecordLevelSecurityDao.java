/*
 * Declares a read-only data-access contract for ReadOnlyRecordLevelSecurity entities keyed by
 * Long, built on SpringDao, with authorization annotations carrying an empty role list and
 * allowForSysAdmins set.
 */
package com.torneno.record.recordlevelsecurity.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordLevelSecurityDao extends SpringDao<ReadOnlyRecordLevelSecurity, Long> {
    List<ReadOnlyRecordLevelSecurity> getAll();

    List<ReadOnlyRecordLevelSecurity> getAllSecurityCfgsForRecordTypeIds(Collection<Long> ids);

    // Returns a bare Object, so callers must cast the result themselves.
    Object getNumRecordTypesWithRls();

    // The Optional may be empty, so callers must handle the absent case.
    Optional<Object> getMaxNumberOfRlsRules();
}
