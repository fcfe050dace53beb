/*
 * Maps a stored events config to a DTO of type D, or to an expression value of type V.
 */
package com.torneno.recordevents.entities;

import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;

/**
 * Converts a stored events config into its DTO, or into an expression value of that DTO.
 */
public interface RecordEventsCfgToDtoConverter<D, V> {
  D convert(ReadOnlyRecordEventsCfg recordEventsCfg);

  V convertToValue(ReadOnlyRecordEventsCfg recordEventsCfg);
}
