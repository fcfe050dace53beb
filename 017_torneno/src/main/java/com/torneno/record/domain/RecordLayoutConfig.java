/*
 * Lists the two layouts a record list can use.
 */
package com.torneno.record.domain;

/**
 * How a record type's record list is laid out.
 */
public enum RecordLayoutConfig {
  FEED, GRID
}
