/*
 * Contract for turning one configured facet option into a map keyed by name.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.FacetOptionCfg;

/** Converts a configured facet option to the option of a user filter. */
public interface FacetOptionCfgToUserFilterOptionConverter {
  Map<String, Object> convert(FacetOptionCfg facetOptionCfg);
}
