package com.torneno.record.recordlevelsecurity;

import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * * interface for that extract dependencies such as record fields, relationship, etc from the row-level
 * * security.
 *
 */
public interface DependencyTypeExtractor extends DependencyExtractor<DependencyType, Dependency> {

    /**
     * Works from already parsed rules instead of the short-form string, and takes the types as
     * varargs.
     */
    Map<DependencyType, Collection<Dependency>> extractForTypes(List<RecordRowLevelSecurityRule> rlsRules, String recordTypeUuid, DependencyType... dependencyTypes);
}
