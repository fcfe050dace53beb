package com.torneno.record.data.persist;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.urn.SourceTableUrnParser;

/**
 * A request to delete data from a source table.
 */
public class RecordDataDelete extends RecordDataMutation implements SourceTableDeleteInfo {

  private final String idFieldName;
  private final Value<?> idFieldValue;

  /**
   * The id value is kept as a Value and unwrapped only on request.
   */
  public RecordDataDelete(
      SupportsReadOnlyReplicatedRecordType recordType, SourceTableUrnParser sourceTableUrnParser,
      String idFieldName, Value<?> idFieldValue) {
    // Deletes carry no record map, so the record map version falls back to 3 and there is no write
    // id.
    super(recordType, sourceTableUrnParser, null);
    this.idFieldName = idFieldName;
    this.idFieldValue = idFieldValue;
  }

  /**
   * @return the id field's column name
   */
  @Override
  public String getIdFieldName() {
    return idFieldName;
  }

  /**
   * @return the id field's value as a Java object
   */
  @Override
  public Object getRecordIdValueAsObject() {
    // Returns null both when no id value was given and when the Value holds null.
    return getObjectFromValue(idFieldValue);
  }

  /**
   * @return the id field's value as an {@link Value}
   */
  public Value<?> getIdFieldValue() {
    return idFieldValue;
  }

  @Override
  public String toString() {
    return getMutationToStringJoiner()
        .add("idFieldName='" + idFieldName + "'")
        .add("idFieldValue=" + idFieldValue)
        .toString();
  }
}
