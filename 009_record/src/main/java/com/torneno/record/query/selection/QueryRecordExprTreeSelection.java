/*
 * A selection node that pairs a field UUID and type with a query record expression tree and a flag
 * for whether the field belongs to the base record. getValue returns the UUID, and each value is
 * stored as given by the constructor.
 */
package com.torneno.record.query.selection;

import com.torneno.record.queryrecordconversion.QueryRecordExprTree;

import java.util.Objects;

public class QueryRecordExprTreeSelection implements QuerySelectionNode {
  private final String fieldUuid;
  private final String fieldType;
  private final QueryRecordExprTree queryRecordExprTree;
  /**
   * This flag is not part of equals or hashCode, so two selections that differ only in it compare
   * equal and hash alike.
   */
  private final boolean isBaseRecordField;

  public QueryRecordExprTreeSelection(String fieldUuid, String fieldType, QueryRecordExprTree queryRecordExprTree, boolean isBaseRecordField) {
    this.fieldUuid = fieldUuid;
    this.fieldType = fieldType;
    this.queryRecordExprTree = queryRecordExprTree;
    this.isBaseRecordField = isBaseRecordField;
  }

  @Override
  public String getValue() {
    return fieldUuid;
  }

  public boolean isBaseRecordField() {
    return isBaseRecordField;
  }

  public String getFieldType() {
    return fieldType;
  }

  public QueryRecordExprTree getQueryRecordExprTree() {
    return queryRecordExprTree;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryRecordExprTreeSelection that = (QueryRecordExprTreeSelection) o;
    // Objects.equals accepts a null in any of the three compared fields, so a null UUID, type or
    // tree does not throw here.
    return Objects.equals(fieldUuid, that.fieldUuid) && Objects.equals(fieldType,
      that.fieldType) && Objects.equals(queryRecordExprTree, that.queryRecordExprTree);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldUuid, fieldType, queryRecordExprTree);
  }
}
