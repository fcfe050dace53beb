package com.torneno.record.recordtypesearch;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

/**
 * No method here has its own role annotation, and the role list is empty, so every call depends on
 * allowForSysAdmins.
 */
@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordTypeSearchCfgDao extends SpringDao<RecordTypeSearch, Long> {

    /**
     * @param searchebleFieldUuids to lookup
     * @return List of result rows, each row an object array
     */
    List<Object[]> getCountsGroupedByProperties(Iterable<String> searchebleFieldUuids);
}
