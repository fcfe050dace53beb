/*
 * Dependency extractor that groups extracted dependencies by their location in the short-form RLS
 * config.
 */
package com.torneno.record.recordlevelsecurity.externaldependents;

import com.torneno.record.recordlevelsecurity.Dependency;
import com.torneno.record.recordlevelsecurity.DependencyExtractor;
import com.torneno.record.recordlevelsecurity.DependencyLocation;

public interface DependencyIxExtractor extends DependencyExtractor<DependencyLocation, Dependency> {
}
