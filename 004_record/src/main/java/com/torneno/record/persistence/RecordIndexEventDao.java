/*
 * Persists RecordIndexEvent entities keyed by Long through the shared SpringDao contract, adding a
 * lookup of all events with a given status.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.RecordIndexEventStatus;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

/**
 * The role rule names no roles but sets allowForSysAdmins; getAllByStatus declares no rule of its
 * own.
 */
@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordIndexEventDao extends SpringDao<RecordIndexEvent, Long> {

  List<RecordIndexEvent> getAllByStatus(RecordIndexEventStatus status);
}
