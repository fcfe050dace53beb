package com.torneno.type.refs;

/**
 * A reference to one record. Its id is "recordTypeId/recordInstanceId"; the instance id may
 * itself contain slashes.
 */
public interface RecordReferenceRef extends Ref<String, String> {
  /** The reference to the record's type, from the id. */
  RecordTypeRef getRecordTypeRef();

  /** The record's own id, as text. */
  String getRecordInstanceIdStr();
}
