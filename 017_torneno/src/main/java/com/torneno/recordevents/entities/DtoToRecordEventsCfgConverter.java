/*
 * Maps an events config DTO of type D to its stored entity of type E.
 */
package com.torneno.recordevents.entities;

/**
 * Converts an events config DTO into the stored entity (null to null).
 */
public interface DtoToRecordEventsCfgConverter<D, E> {
  E convert(D dto);
}
