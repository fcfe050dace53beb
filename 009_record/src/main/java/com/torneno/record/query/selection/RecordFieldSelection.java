/*
 * Wraps one record property query info as a leaf selection node. Its value is the query info's
 * string form, which the selection node factory hands to the field-security check when deciding
 * whether to keep the node. Equality and hashing depend only on the wrapped query info.
 */
package com.torneno.record.query.selection;

import com.torneno.record.domain.RecordPropertyQueryInfo;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents a base record field Expression generated selection. This class
 * contains a queryInfo which identifies the record field that this class
 * represents.
 */
public class RecordFieldSelection implements QuerySelectionNode {

  private final RecordPropertyQueryInfo queryInfo;

  public RecordFieldSelection(RecordPropertyQueryInfo queryInfo) {
    this.queryInfo = queryInfo;
  }

  public RecordPropertyQueryInfo getQueryInfo() {
    return queryInfo;
  }

  @Override
  public String getValue() {
    return queryInfo.toString();
  }

  public boolean isBaseRecordField() {
    // Returns true for every instance, whatever the query info holds.
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact-class check means an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;
    RecordFieldSelection that = (RecordFieldSelection) o;
    // Only the query info is compared, which matches the hash computed in hashCode.
    return queryInfo.equals(that.queryInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryInfo);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
