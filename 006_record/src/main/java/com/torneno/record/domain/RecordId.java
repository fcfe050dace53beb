/*
 * An identifier of one record, tied to its record type and held both as a typed value and as a
 * deprecated string form.
 */
package com.torneno.record.domain;

import com.torneno.suiteapi.type.TypedValue;

public interface RecordId<RT extends RecordTypeSummary> {

  RT getRecordType();

  /**
   * @deprecated
   *    prefer getRecordId() whenever possible
   */
  @Deprecated
  public String getRecordIdString();

  TypedValue getRecordId();

  <T extends RecordTypeSummary> RecordId<T> cast();


}
