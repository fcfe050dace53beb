/*
 * Tells whether the logged-in user is a member of the given groups.
 */
package com.torneno.record.service;

import java.util.List;

public interface UserGroupRecordService {

  boolean isLoggedInUserMemberOfGroups(List<String> groupUuids);
}
