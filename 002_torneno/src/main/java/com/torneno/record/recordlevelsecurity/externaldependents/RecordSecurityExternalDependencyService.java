package com.torneno.record.recordlevelsecurity.externaldependents;

import com.torneno.record.recordlevelsecurity.DependencyType;
import com.torneno.record.recordlevelsecurity.RlsExternalDependencies;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;

/**
 * This interface represents a facility to extract external dependencies, such as group IDs and Constants, from
 * a provided RLS configuration.
 */
public interface RecordSecurityExternalDependencyService {
    /**
     * Takes the dependency types as an array. The result gives access to the group ids and
     * constants those rules reference.
     */
    RlsExternalDependencies findExternalDependencies(List<RecordRowLevelSecurityRule> rlsRules, String recordTypeUuid, DependencyType[] dependencyTypes);
}
