/*
 * Lists the three dialog sizes that a record action can use.
 */
package com.torneno.core.expr.portable.cdt;

/** The size of the dialog that a record action opens in. */
public enum RecordActionDialogSize {
  SMALL, MEDIUM, LARGE
}
