package com.torneno.record.data.persist;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.StringJoiner;

/**
 * Abstract notion of a mutation, which may be either a delete or an upsert.
 */
public abstract class RecordDataMutation implements SourceTableInfo {

  private final String tableName;
  private final SupportsReadOnlyReplicatedRecordType recordType;
  private final Integer recordMapVersion;

  /**
   * @param recordType the record type for which the mutation is being performed
   * @param sourceTableUrnParser parser to read information from URNs
   * @param recordMap the optional RecordMap that was passed to the mutation, or just null if a delete operation
   */
  public RecordDataMutation(
      SupportsReadOnlyReplicatedRecordType recordType, SourceTableUrnParser sourceTableUrnParser,
      RecordMap recordMap) {
    // With no record map (deletes and conflict-resolution upserts) the version is 3; otherwise it
    // is read from the map's hidden attributes.
    this(
        recordType, sourceTableUrnParser, recordMap != null ? HiddenAttributes.getVersion(recordMap) : 3);
  }

  private RecordDataMutation(
      SupportsReadOnlyReplicatedRecordType recordType, SourceTableUrnParser sourceTableUrnParser,
      int recordMapVersion) {
    this.recordType = recordType;
    // The table name is resolved once from the source configuration's URN and stored as a string,
    // so later changes to the record type's source do not alter it.
    this.tableName = sourceTableUrnParser.parse(recordType.getSourceConfiguration()).getTableName();
    this.recordMapVersion = recordMapVersion;
  }

  /**
   * @return the name of the table being updated
   */
  @Override
  public String getTableName() {
    return tableName;
  }

  /**
   * @return the record type for which the mutation is being performed
   */
  public SupportsReadOnlyReplicatedRecordType getRecordType() {
    return recordType;
  }

  /**
   * @return the version of the record map being saved. When no record map was given, returns 3.
   */
  public Integer getRecordMapVersion() {
    return recordMapVersion;
  }

  /**
   * @return the record ID field's stored value as a Java object
   */
  public abstract Object getRecordIdValueAsObject();

  /**
   * Unwrap the value into a raw Java object, if not null, otherwise simply return null.
   *
   * @param value the {@link Value}
   * @return the extracted object, if non-null, or null
   */
  static Object getObjectFromValue(Value value) {
    // Treats a missing Value and a Value holding null alike, so callers never have to check for
    // both.
    if (value == null || value.isNull()) {
      return null;
    } else {
      return value.getValue();
    }
  }

  StringJoiner getMutationToStringJoiner() {
    // Subclasses append their own fields before calling toString, giving e.g.
    // RecordDataUpsert[recordType=..., tableName='t', recordMapVersion=3, ...].
    return new StringJoiner(", ", getClass().getSimpleName() + "[", "]")
        .add("recordType=" + recordType)
        .add("tableName='" + tableName + "'")
        .add("recordMapVersion=" + recordMapVersion);
  }
}
