/*
 * Immutable record of the users and groups holding one role, compared by role, user uuids and
 * group ids.
 */
package com.torneno.security.acl;

import com.torneno.type.refs.GroupRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** The users (by uuid) and groups that hold one role. */
public final class RoleMapEntry {
  private final Role role;
  private final List<String> userUuids;
  private final List<GroupRef> groups;

  public RoleMapEntry(Role role, List<String> userUuids, List<GroupRef> groups) {
    this.role = Objects.requireNonNull(role);
    // The lists are copied and made read-only, so later changes to the caller's lists do not show
    // here. Null becomes an empty list.
    this.userUuids = userUuids == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(userUuids));
    this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(groups));
  }

  public Role getRole() {
    return role;
  }

  public List<String> getUserUuids() {
    return userUuids;
  }

  public List<GroupRef> getGroups() {
    return groups;
  }

  /** The ids of the groups, in order. */
  public Set<Long> getGroupIds() {
    // Duplicate group ids collapse into one. Order of first appearance is kept.
    Set<Long> ids = new LinkedHashSet<>();
    for (GroupRef group : groups) {
      ids.add(group.getId());
    }
    return ids;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleMapEntry)) {
      return false;
    }
    RoleMapEntry that = (RoleMapEntry) o;
    // Users are compared as lists, so order counts: [a, b] differs from [b, a]. Groups are
    // compared as sets of ids, so [g1, g2] equals [g2, g1], and any other fields of GroupRef are
    // ignored.
    return role.equals(that.role) && userUuids.equals(that.userUuids) && getGroupIds().equals(that.getGroupIds());
  }

  @Override
  public int hashCode() {
    // Hashes the same three parts equals compares, with groups as their id set, so equal entries
    // hash alike.
    return Objects.hash(role, userUuids, getGroupIds());
  }

  @Override
  public String toString() {
    return role + "[users=" + userUuids + ", groups=" + getGroupIds() + "]";
  }
}
