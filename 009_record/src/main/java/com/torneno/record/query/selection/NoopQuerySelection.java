/*
 * A selection node for a field with no expression tree: getValue returns the field UUID and
 * isBaseRecordField always reports true. Equality and hashing use the UUID and the type; equals
 * calls equals on both fields directly, so a null UUID or type in this instance throws when
 * compared.
 */
package com.torneno.record.query.selection;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class NoopQuerySelection implements QuerySelectionNode {

  private final String fieldUuid;
  private final String fieldType;

  public NoopQuerySelection(String fieldUuid, String fieldType) {
    this.fieldUuid = fieldUuid;
    this.fieldType = fieldType;
  }

  public String getFieldType() {
    return fieldType;
  }

  @Override
  public String getValue() {
    return fieldUuid;
  }

  public boolean isBaseRecordField() {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NoopQuerySelection that = (NoopQuerySelection) o;
    return fieldUuid.equals(that.fieldUuid) && fieldType.equals(that.fieldType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldUuid, fieldType);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
