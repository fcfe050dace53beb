/*
 * Exposes three ways to identify a record type: numeric id, uuid and URL stub.
 */
package com.torneno.record.domain;

public interface RecordTypeUniqueIdentifier {

  Long getId();

  String getUuid();

  String getUrlStub();
}
