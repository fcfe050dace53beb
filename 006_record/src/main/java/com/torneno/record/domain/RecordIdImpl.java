/*
 * Holds a record's type, string id and typed-value id in final fields. The copy constructor reads
 * all three through the RecordId interface, which lets the subclasses rebuild another id under
 * their own record type.
 */
package com.torneno.record.domain;

import com.torneno.suiteapi.type.TypedValue;

public class RecordIdImpl<RT extends RecordTypeSummary> implements RecordId<RT> {

  private final RT recordType;
  private final String recordIdString;
  private final TypedValue recordId;

  public RecordIdImpl(RT recordType, String value, TypedValue recordIdTv) {
    this.recordType = recordType;
    this.recordIdString = value;
    this.recordId = recordIdTv;
  }

  public RecordIdImpl(RecordId<RT> copy) {
    this.recordType = copy.getRecordType();
    this.recordIdString = copy.getRecordIdString();
    this.recordId = copy.getRecordId();
  }

  @Override
  public String getRecordIdString() {
    return recordIdString;
  }

  @Override
  public RT getRecordType() {
    return recordType;
  }


  @Override
  public TypedValue getRecordId() {
    return recordId;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends RecordTypeSummary> RecordId<T> cast() {
    // The same object is returned under the new type parameter, with no check that its record type
    // matches T.
    return (RecordId<T>) this;
  }

  @Override
  public String toString() {
    return "RecordIdImpl [recordType=" + recordType + ", recordIdString=" + recordIdString + ", recordId=" + recordId + "]";
  }

}
