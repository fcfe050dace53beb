/*
 * Immutable holder that pairs a record reference with the record type, title and typed id resolved
 * for it.
 */
package com.torneno.record.data;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.RecordReferenceRef;

public class RecordProperties {
  private final RecordTypeSummary recordType;
  private final String name;
  private final TypedValue id;
  private final RecordReferenceRef recordReferenceRef;

  public RecordProperties(RecordTypeSummary recordType, String name, TypedValue id, RecordReferenceRef recordReferenceRef) {
    this.recordType = recordType;
    this.name = name;
    this.id = id;
    this.recordReferenceRef = recordReferenceRef;
  }

  public String getName() {
    return name;
  }

  public RecordTypeSummary getRecordType() {
    return recordType;
  }

  public TypedValue getId() {
    return id;
  }

  public RecordReferenceRef getRecordReferenceRef() {
    return recordReferenceRef;
  }

  /**
   * Placeholder for a reference that could not be resolved: getName, getRecordType and getId all
   * return null, so callers must check them before use.
   */
  public static class NotAvailableRecordProperties extends RecordProperties {
    public NotAvailableRecordProperties(RecordReferenceRef recordReferenceRef) {
      super(null, null, null, recordReferenceRef);
    }
  }
}
