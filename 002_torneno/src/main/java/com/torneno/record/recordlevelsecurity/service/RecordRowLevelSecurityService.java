/*
 * Operates on a record type's row-level security, writing external dependencies for its policies,
 * returning its UI security rules as an immutable list, and checking those rules for constants.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;
import com.google.common.collect.ImmutableList;

public interface RecordRowLevelSecurityService {
    void writeExternalDependenciesForRecordRowLevelSecurityPolicies(
            SupportsReadOnlyReplicatedRecordType recordType);

    ImmutableList<RecordRowLevelSecurityRule> getRecordUiSecurityRules(SupportsReadOnlyReplicatedRecordType recordType);

    boolean areConstantsInRecordUiSecurityRules(SupportsReadOnlyReplicatedRecordType recordType);
}
