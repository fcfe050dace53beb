/*
 * Holds the outcome for one record type that synced successfully: the type and its updated source
 * rows keyed by record id value. Equality compares both fields, so two successes match only when
 * their types and every row match.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Map;
import java.util.Objects;

public class RecordUpdateSuccess {

  private final SupportsReadOnlyReplicatedRecordType recordType;


  /**
   * Keys are the values of each row's record id source field.
   */
  private final Map<Object, Map<String, Object>> updatedRowDataByRecordId;

  public RecordUpdateSuccess(SupportsReadOnlyReplicatedRecordType recordType,
      Map<Object, Map<String, Object>> updatedRowDataByRecordId) {
    this.recordType = recordType;
    this.updatedRowDataByRecordId = updatedRowDataByRecordId;
  }

  public SupportsReadOnlyReplicatedRecordType getRecordType() {
    return recordType;
  }

  public Map<Object, Map<String, Object>> getUpdatedRowDataByRecordId() {
    return updatedRowDataByRecordId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RecordUpdateSuccess that = (RecordUpdateSuccess) o;
    return recordType.equals(that.recordType) &&
        updatedRowDataByRecordId.equals(that.updatedRowDataByRecordId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordType, updatedRowDataByRecordId);
  }
}
