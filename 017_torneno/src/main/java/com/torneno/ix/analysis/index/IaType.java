/*
 * Enumerates the design object kinds that impact analysis tracks: record types only.
 */
package com.torneno.ix.analysis.index;

/** The kinds of design object that impact analysis tracks. */
public enum IaType {
  RECORD_TYPE
}
