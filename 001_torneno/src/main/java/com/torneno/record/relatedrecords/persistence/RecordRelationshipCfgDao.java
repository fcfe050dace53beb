package com.torneno.record.relatedrecords.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Reads allow designers, quick app creators and app users; system administrators are allowed as
 * well.
 */
@AuthzTargetInterface
@RequiresRole(value = {SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR, SystemRole.APP_USER}, allowForSysAdmins = true)
public interface RecordRelationshipCfgDao extends SpringDao<ReadOnlyRecordRelationship, Long> {

    // Write methods drop APP_USER, so app users can read relationships but cannot create or change
    // them.
    @Override
    @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR}, allowForSysAdmins = true)
    Long create(ReadOnlyRecordRelationship recordRelationshipCfg);

    @Override
    @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR}, allowForSysAdmins = true)
    ReadOnlyRecordRelationship createOrUpdate(ReadOnlyRecordRelationship newRelationshipCfg);

    @Override
    @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR}, allowForSysAdmins = true)
    void update(ReadOnlyRecordRelationship recordRelationshipCfg);

    @Override
    @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR}, allowForSysAdmins = true)
    void delete(Long id);

    // count and get carry no role of their own, so the interface-level roles apply.
    long count();

    @Override
    ReadOnlyRecordRelationship get(Long id);

    /**
     * @return all record relationship configurations
     */
    List<ReadOnlyRecordRelationship> getAll();

    /**
     * @param id array of IDs to check the UUIDs for
     * @return map of IDs to UUIDs, filtered to Relationship UUIDs found in the DB whose ID is also found in the parameter list
     */
    Map<Long, String> getUuidsFromIds(Long[] id);

    /**
     * @param uuid array of UUIDs to check the IDs for
     * @return map of UUIDs to IDs, filtered to Relationship UUIDs found in the DB that are also found in the parameter list
     */
    Map<String, Long> getIdsFromUuids(String[] uuid);

    List<ReadOnlyRecordRelationship> getRelationshipsWithTargetRecordType(String targetRecordTypeUuid);

    ReadOnlyRecordRelationship getRelationshipByUuid(String uuid);

    List<Object[]> getRelationshipsGroupedByType();

    // Returns a raw Object, so callers must cast it to the type they expect.
    Object getNumRecordTypesWithRelationships();

    // Empty when no maximum is returned.
    Optional<Object> getMaxNumberOfRelationships();

    List<Long> getIdsOfRecordTypesWithRelationships();

    // Takes a Set, so duplicate UUIDs cannot produce repeated lookups.
    List<ReadOnlyRecordRelationship> getByUuids(Set<String> relationshipUuidsAsSet);

    List<Object[]> getCascadingRelationshipsGroupedByType();
}
