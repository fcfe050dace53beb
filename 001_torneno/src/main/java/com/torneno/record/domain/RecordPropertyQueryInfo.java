/*
 * Holds a slash-separated path of UUIDs in which every segment except the last is a relationship
 * UUID and the last is the property UUID. Both list constructors join their input with "/" and
 * delegate to the string constructor, so every instance is derived from, and compared by, the
 * joined string.
 */
package com.torneno.record.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Contains information about the path to a recordType property, and the property UUID itself.
 */
public class RecordPropertyQueryInfo {
  private final String queryInfo;
  private final List<String> queryInfoAsList;
  private final List<String> relationshipPathToProperty;
  private final String propertyUuid;


  public RecordPropertyQueryInfo(String queryInfo) {
    // For example, "r1/r2/field" gives queryInfoAsList [r1, r2, field], relationship path [r1, r2]
    // and property "field", while "field" alone gives an empty path. Trailing empty segments are
    // dropped by split, so "r1/field/" still yields property "field".
    String[] queryInfoUuids = queryInfo.split("/");
    this.queryInfo = queryInfo;
    this.queryInfoAsList = Arrays.asList(Arrays.copyOfRange(queryInfoUuids, 0, queryInfoUuids.length));
    this.relationshipPathToProperty = Arrays.asList(Arrays.copyOfRange(queryInfoUuids, 0, queryInfoUuids.length - 1));
    this.propertyUuid = queryInfoUuids[queryInfoUuids.length - 1];
  }

  /**
   * Creates an instance given a list of UUIDS. The list of UUIDs that composes the queryInfo contains
   * the relationship path to the property followed by the property UUID (i.e. [r1, r2, r3, field])
   */
  public RecordPropertyQueryInfo(List<String> queryInfoAsList) {
    // The string is re-split on "/", so a UUID that itself contains "/" ends up as several
    // segments.
    this(String.join("/", queryInfoAsList));
  }

  public RecordPropertyQueryInfo(List<String> relationshipPathToProperty, String propertyUuid) {
    // A null relationship path is treated as empty, which produces a top-level property.
    this(
        Stream.of(
            relationshipPathToProperty == null ? new ArrayList<String>() : relationshipPathToProperty,
            Collections.singletonList(propertyUuid)
        ).flatMap(Collection::stream).collect(Collectors.toList())
    );
  }

  public List<String> getRelationshipPathToProperty() {
    return relationshipPathToProperty;
  }

  public List<String> getRelationshipPathWithProperty() { return queryInfoAsList; }

  public String getRecordPropertyUuid() { return propertyUuid; }

  public String getQueryInfo() {
    return queryInfo;
  }

  public List<String> getQueryInfoAsList() {
    return queryInfoAsList;
  }

  public String getInitialRelationshipUuid() {
    // This throws IndexOutOfBoundsException when the path is empty, so check isRelatedProperty
    // first.
    return relationshipPathToProperty.get(0);
  }

  public boolean isRelatedProperty() {
    return relationshipPathToProperty.size() > 0;
  }

  @Override
  public String toString() {
    return queryInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RecordPropertyQueryInfo that = (RecordPropertyQueryInfo) o;
    // Equality and hashCode use only the joined string, so instances built through different
    // constructors from the same segments are equal.
    return Objects.equals(queryInfo, that.queryInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryInfo);
  }
}
