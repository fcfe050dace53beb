/*
 * Persistence access for ReplicaMetadata records with Long ids, adding lookup and deletion by
 * record type UUID; the annotations require the DESIGNER or APP_USER role and also allow system
 * administrators.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;
import com.google.common.annotations.VisibleForTesting;

/**
 * Interface to store and manage the {@link ReplicaMetadata} object.
 */
@AuthzTargetInterface
@RequiresRole(value = { SystemRole.DESIGNER, SystemRole.APP_USER }, allowForSysAdmins = true)
public interface RecordReplicaMetadataDao extends SpringDao<ReplicaMetadata, Long> {
  
  ReplicaMetadata getByRecordTypeUuid(String recordTypeUuid);

  void deleteByRecordTypeUuid(String recordTypeUuid);

  // Marked as visible for testing; it removes every record the implementation treats as
  // non-system.
  @VisibleForTesting
  void deleteAllNonSystem();
}
