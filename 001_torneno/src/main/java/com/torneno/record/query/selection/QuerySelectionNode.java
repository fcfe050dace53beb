/*
 * A query selection node: a value plus a base-record-field flag.
 */
package com.torneno.record.query.selection;

public interface QuerySelectionNode {

  String getValue();

  boolean isBaseRecordField();
}
