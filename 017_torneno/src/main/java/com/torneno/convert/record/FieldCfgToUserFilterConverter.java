/*
 * Contract for turning one field configuration into a user-filter map.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.FieldCfg;

/** Converts a configured facet (a record type's field configuration) to a user filter. */
public interface FieldCfgToUserFilterConverter {
  Map<String, Object> convert(FieldCfg fieldCfg);
}
