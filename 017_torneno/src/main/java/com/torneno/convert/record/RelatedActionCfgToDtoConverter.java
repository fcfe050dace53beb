/*
 * Declares the single conversion from a configured related action to the map the designer shows.
 */
package com.torneno.convert.record;

import java.util.Map;

import com.torneno.record.domain.RelatedActionCfg;

/** Converts a configured related action to the designer's form of it. */
public interface RelatedActionCfgToDtoConverter {
  Map<String, Object> convert(RelatedActionCfg relatedActionCfg);
}
