/*
 * Immutable map from role to the entry listing that role's holders, built by collecting entries
 * and keeping one per role.
 */
package com.torneno.security.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Who holds which role on one object: one entry per role. */
public final class RoleMap {
  private final Map<Role, RoleMapEntry> entriesByRole;

  private RoleMap(Map<Role, RoleMapEntry> entriesByRole) {
    // The map made by build is wrapped read-only, so callers cannot change it through
    // getEntriesByRole.
    this.entriesByRole = Collections.unmodifiableMap(entriesByRole);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<Role, RoleMapEntry> getEntriesByRole() {
    return entriesByRole;
  }

  public Collection<RoleMapEntry> getEntries() {
    return entriesByRole.values();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RoleMap && entriesByRole.equals(((RoleMap) o).entriesByRole);
  }

  @Override
  public int hashCode() {
    return entriesByRole.hashCode();
  }

  @Override
  public String toString() {
    return "RoleMap" + entriesByRole.values();
  }

  public static final class Builder {
    private final List<RoleMapEntry> entries = new ArrayList<>();

    /** Adds entries; a later entry for a role already present replaces the earlier one. */
    public Builder entries(Collection<RoleMapEntry> newEntries) {
      // Entries are only collected here. Replacing happens in build, so each build starts from all
      // entries added so far.
      entries.addAll(newEntries);
      return this;
    }

    public RoleMap build() {
      // LinkedHashMap keeps the order in which roles first appear. Replacing an entry keeps its
      // role's place: adding viewer A, editor B, then viewer C gives [viewer C, editor B].
      Map<Role, RoleMapEntry> map = new LinkedHashMap<>();
      for (RoleMapEntry entry : entries) {
        map.put(entry.getRole(), entry);
      }
      return new RoleMap(map);
    }
  }
}
