package com.torneno.type.cdt;

/** A record-level security filter on group membership. */
public interface RecordRowLevelSecurityMembershipFilter {
}
