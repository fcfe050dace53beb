// Stand-in for the host's user and group directory: the groups that it is given, by id, with their
// members, and the current user's credentials from the thread's security context.
package com.torneno.suiteapi.personalization;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

/**
 * Stand-in for the host's user and group directory: the groups that it is given, by id, with their
 * members, and the current user's credentials from the thread's security context.
 */
public class GroupServiceStandIn implements GroupService {
  private final Map<Long, String> namesById = new ConcurrentHashMap<>();
  private final Map<Long, Set<String>> membersById = new ConcurrentHashMap<>();

  public void addGroup(Long groupId, String name) {
    namesById.put(groupId, name);
  }

  /** Makes the users (by uuid) the members of the group. */
  public void setMembers(Long groupId, Set<String> userUuids) {
    membersById.put(groupId, userUuids);
  }

  @Override
  public String getGroupName(Long groupId) throws InvalidGroupException {
    String name = groupId == null ? null : namesById.get(groupId);
    if (name == null) {
      throw new InvalidGroupException("No group with id " + groupId);
    }
    return name;
  }

  @Override
  public Set<Long> getGroupIdsForUser(String userUuid) {
    Set<Long> groupIds = new HashSet<>();
    membersById.forEach((groupId, members) -> {
      if (members.contains(userUuid)) {
        groupIds.add(groupId);
      }
    });
    return groupIds;
  }

  @Override
  public SecurityContext getCachedCredentials() {
    return SpringSecurityContextHelper.getCurrentSecurityContext();
  }
}
