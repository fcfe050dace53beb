/*
 * Passes one field through as a projection without deriving anything. The name is the field
 * identifier, and the type is resolved from the stored type name each time it is asked for.
 */
package com.torneno.record.query.projection;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.query.ComplexRecordProjection;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents a projection which does not effect the underlying verbose queryRecord in any way.
 */
public class NoopProjection implements ComplexRecordProjection {

  protected final String fieldUuid;
  protected final String fieldType;

  public NoopProjection(
      String fieldUuid,
      String fieldType) {
    this.fieldUuid = fieldUuid;
    this.fieldType = fieldType;
  }

  @Override
  public String getProjectionName() {
    return this.fieldUuid;
  }

  @Override
  public Type getProjectionType() {
    // Resolved on every call instead of cached; the type name is not checked before this point.
    return Type.getType(this.fieldType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    NoopProjection that = (NoopProjection) o;
    // Both fields are dereferenced directly, so they must be non-null for equals to return instead
    // of throwing.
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
