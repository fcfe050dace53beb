package com.torneno.suiteapi.personalization;

import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

import java.util.Set;

/** Reads user groups. */
public interface GroupService {
  /** The name of the group with this id; InvalidGroupException when there is none. */
  String getGroupName(Long groupId) throws InvalidGroupException;

  /** The ids of the groups that the user (by uuid) is a member of. */
  Set<Long> getGroupIdsForUser(String userUuid);

  /** The credentials of the current user, as handed to data store queries. */
  SecurityContext getCachedCredentials();
}
