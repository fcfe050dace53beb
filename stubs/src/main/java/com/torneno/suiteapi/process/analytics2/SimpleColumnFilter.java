// Stand-in for the host process report engine's filter comparing one column with a value.
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.type.TypedValue;

/** Stand-in for the host process report engine's filter comparing one column with a value. */
public class SimpleColumnFilter extends BaseFilter {
  private static final long serialVersionUID = 1L;
  public static final int TYPE = 1;

  /** How the column's value is compared with the filter's. */
  public enum ComparisonType {
    EQUAL, NOT_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL, BETWEEN, LIKE, NOT_LIKE, IN,
    NOT_IN
  }

  private final Integer columnLocalId;
  private final ComparisonType comparisonType;
  private final TypedValue value;

  public SimpleColumnFilter(Integer columnLocalId, ComparisonType comparisonType, TypedValue value, boolean apply) {
    this.columnLocalId = columnLocalId;
    this.comparisonType = comparisonType;
    this.value = value;
    setApply(apply);
  }

  @Override
  public int getFilterType() {
    return TYPE;
  }

  public Integer getColumnLocalId() {
    return columnLocalId;
  }

  public ComparisonType getComparisonType() {
    return comparisonType;
  }

  public TypedValue getValue() {
    return value;
  }
}
