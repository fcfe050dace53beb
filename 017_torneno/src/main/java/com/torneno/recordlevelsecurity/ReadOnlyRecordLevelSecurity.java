/*
 * Read-only view of one record-level security rule, with its ids, filters, position and active
 * flag.
 */
package com.torneno.recordlevelsecurity;

/**
 * One record-level security rule of a record type: who it applies to (the membership filter) and
 * which records they may see (the data filter), in order.
 */
public interface ReadOnlyRecordLevelSecurity {
  Long getId();

  String getUuid();

  Long getRecordTypeId();

  String getMembershipFilter();

  String getDataFilter();

  /**
   * The rule's position among its record type's rules.
   */
  int getOrderIdx();

  boolean getIsActive();
}
