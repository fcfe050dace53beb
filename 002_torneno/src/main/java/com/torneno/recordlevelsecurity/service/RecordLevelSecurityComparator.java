/*
 * Decides whether two immutable lists of ReadOnlyRecordLevelSecurity configurations are
 * equivalent, returning a boolean.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

public interface RecordLevelSecurityComparator {
    boolean areRecordLevelSecurityConfigsEquivalent(ImmutableList<ReadOnlyRecordLevelSecurity> configsA, ImmutableList<ReadOnlyRecordLevelSecurity> configsB);
}
