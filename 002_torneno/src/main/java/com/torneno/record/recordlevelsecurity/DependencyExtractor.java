package com.torneno.record.recordlevelsecurity;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * interface for different extractors that have different means
 * to extracting dependencies. Foe example, some based off of
 * location of the dependency, some based off of the dependency
 * type
 *
 * @param <T> dependency location or dependency type
 * @param <V> returns either a set of location or type dependency
*/
public interface DependencyExtractor<T, V> {

    /**
     * Groups the dependencies of the requested types found in the short-form RLS config of one
     * record type, keyed by T.
     */
    Map<T, Collection<V>> extract(String shortFormRlsCfg, String recordTypeUuid, List<DependencyType> dependencyTypes, SupportsReplicatedRecordTypeResolver recordTypeRetriever);
}
