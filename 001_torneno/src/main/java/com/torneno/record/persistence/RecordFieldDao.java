/*
 * Declares read queries over record source fields: uuid and id lookups, fetches of all or chosen
 * fields, and counts and stats on field metadata.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
@AuthzTargetInterface
public interface RecordFieldDao extends SpringDao<ReadOnlyRecordSourceField, Long> {
  // Keyed by uuid with the numeric id as value; getUuidsFromIds gives the reverse mapping, keyed
  // by id.
  Map<String, Long> getIdsFromUuids(String... uuids);
  Map<Long, String> getUuidsFromIds(Long... ids);
  List<ReadOnlyRecordSourceField> getAll();
  List<ReadOnlyRecordSourceField> getByUuid(Set<String> fieldUuids);
  long getCountOfRecordFieldsUsingDisplayName();
  long getCountOfRecordFieldsUsingDescription();
  Map<String, Long> getRecordFieldMetadataStats();
}
