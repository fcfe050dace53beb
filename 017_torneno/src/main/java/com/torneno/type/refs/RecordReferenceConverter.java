/*
 * Wraps the record's own id, as the reference reports it, in a STRING typed value; the type part
 * is dropped.
 */
package com.torneno.type.refs;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/** Gives the record id that a record reference points at, as a text typed value. */
public class RecordReferenceConverter {
  public TypedValue fromRecordRef(RecordReferenceRef ref) {
    return new TypedValue(AppianTypeLong.STRING, ref.getRecordInstanceIdStr());
  }
}
