/*
 * Enumerates the design object kinds indexed and bound by uuid: process models and record types.
 */
package com.torneno.ix;

/** The kinds of design object that the platform indexes and binds by uuid. */
public enum Type {
  PROCESS_MODEL, RECORD_TYPE
}
