/*
 * Decides whether two immutable lists of RecordRowLevelSecurityRule are equivalent, using the same
 * method name as the configuration comparator.
 */
package com.torneno.recordlevelsecurity.service;

import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

public interface RecordRowLevelSecurityComparator {
    boolean areRecordLevelSecurityConfigsEquivalent(ImmutableList<RecordRowLevelSecurityRule> configsA,
                                                    ImmutableList<RecordRowLevelSecurityRule> configsB);
}
