/*
 * Declares the single conversion from an evaluated facet to the option group map a user sees.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.common.query.Facet;
import com.torneno.suiteapi.type.TypedValue;

/** Converts an evaluated facet, with its options and their counts, to the group of options a user sees. */
public interface UserDtoFacetOptionGroupConverter {
  Map<String, Object> convert(Facet<TypedValue> facet);
}
