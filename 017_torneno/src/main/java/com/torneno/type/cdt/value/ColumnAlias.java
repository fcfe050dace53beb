/*
 * Lets query column types expose their alias through a single getter.
 */
package com.torneno.type.cdt.value;

/** A query column that can be named by an alias. */
public interface ColumnAlias {
  String getAlias();
}
