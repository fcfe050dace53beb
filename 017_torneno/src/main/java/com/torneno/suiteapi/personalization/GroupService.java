package com.torneno.suiteapi.personalization;

import com.torneno.security.auth.SecurityContext;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

/** Reads user groups. */
public interface GroupService {
  /** The name of the group with this id; InvalidGroupException when there is none. */
  String getGroupName(Long groupId) throws InvalidGroupException;

  /** The credentials of the current user, as handed to data store queries. */
  SecurityContext getCachedCredentials();
}
