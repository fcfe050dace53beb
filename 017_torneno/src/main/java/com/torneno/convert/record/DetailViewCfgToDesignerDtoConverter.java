/*
 * Contract for turning a dashboard configuration into a map of designer values keyed by name.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.DetailViewCfg;

/** Converts a record type's dashboard (detail view) to the designer's form of it. */
public interface DetailViewCfgToDesignerDtoConverter {
  Map<String, Object> convert(DetailViewCfg detailViewCfg);
}
