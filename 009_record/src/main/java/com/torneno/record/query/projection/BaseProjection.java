/*
 * Turns a single field reference into a projection whose result type is fixed when the object is
 * built. The constructor resolves that type once, either from a search-result reference or by
 * looking the field up in the record type definition. The getters then only return the stored
 * values. Identity rests on the field identifier alone, so the derived type never takes part in
 * equality or hashing.
 */
package com.torneno.record.query.projection;

import com.torneno.core.expr.portable.Type;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Contains fields in the projection's type and return type.
 */
public class BaseProjection implements ComplexRecordProjection {

  private final String fieldUuid;
  private final Type type;

  public BaseProjection(
      String fieldUuid,
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    this.fieldUuid = fieldUuid;
    // Resolved eagerly, so an unknown field makes construction fail instead of a later
    // getProjectionType call.
    this.type = getProjectionType(fieldUuid, recordTypeDefinition);
  }

  @Override
  public String getProjectionName() {
    return this.fieldUuid;
  }

  @Override
  public Type getProjectionType() {
    return this.type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BaseProjection that = (BaseProjection) o;
    // Type is left out, so two projections built from the same identifier against different
    // definitions still compare equal.
    return Objects.equals(fieldUuid, that.fieldUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldUuid);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }

  /**
   * Determines the type of the projection by using the recordTypeDefinition. If the field is searchResult,
   * then the type is derived using the underlying SearchResultOption.
   *
   * @param fieldUuid fieldUuid or Alias
   * @param recordTypeDefinition the record definition
   * @return Type of projection
   */
  private Type getProjectionType(String fieldUuid, SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
    // Search-result references are handled before the definition lookup, so they need no matching
    // field in the record type.
    if (RecordSearchResultReference.isSearchResult(fieldUuid)) {
      RecordSearchResultReference searchResultReference = new RecordSearchResultReference(fieldUuid);
      return searchResultReference.getSearchResultOption().getType();
    }
    // A missing field raises the invalid-field query validation error carrying the identifier; a
    // found field is cast to a record source field so its type name can be read.
    ReadOnlyRecordSourceField recordSourceField = (ReadOnlyRecordSourceField) recordTypeDefinition.getReadOnlyRecordFieldByUuid(fieldUuid)
        .orElseThrow(() -> new AppianRuntimeException(
            ErrorCode.QUERY_VALIDATOR_INVALID_FIELD,
            fieldUuid));
    return Type.getType(recordSourceField.getType());
  }
}
