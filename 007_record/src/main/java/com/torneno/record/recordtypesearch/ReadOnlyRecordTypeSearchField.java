/*
 * Read-only search field config: a query info string and an order index.
 */
package com.torneno.record.recordtypesearch;

public interface ReadOnlyRecordTypeSearchField {
  Long getId();
  String getQueryInfo();
  Long getOrderIdx();
}
