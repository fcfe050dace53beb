/*
 * Gives read access to one column of a record aggregation: its field, its alias (exposed through
 * ColumnAlias), whether it groups, its aggregation or grouping function and its filters. Function
 * names come back as FunctionName values, which compare by their text, so two columns' functions
 * can be checked with equals.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the RecordAggregationColumn data type: a grouping or measure column. */
public class RecordAggregationColumn extends CdtValue implements ColumnAlias {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordAggregationColumn");

  public RecordAggregationColumn() {
    super(QNAME);
  }

  public RecordAggregationColumn(Value<?> value) {
    super(QNAME, value);
  }

  public RecordAggregationColumn(RecordAggregationColumn other) {
    super(other);
  }

  public String getField() {
    return getString("field");
  }

  @Override
  public String getAlias() {
    return getString("alias");
  }

  /** True for a grouping column, false for a measure. */
  public boolean isIsGrouping() {
    // A missing or null isGrouping flag reads as false, so such a column counts as a measure.
    return Boolean.TRUE.equals(getBoolean("isGrouping"));
  }

  /** The measure's function (COUNT, SUM ...); null for a grouping column. */
  public FunctionName getAggregationFunction() {
    return FunctionName.of(getString("aggregationFunction"));
  }

  /** The grouping's function on the field (YEAR, MONTH ...); null when the field is grouped as is. */
  public FunctionName getGroupingFunction() {
    return FunctionName.of(getString("groupingFunction"));
  }

  /** The filters of a measure column: AggregationFilter wrappers, or the items' Values. */
  public List<Object> getFilters() {
    // Each item goes through CdtValue.wrap, so the list holds whatever that method gives for each
    // item.
    return getList("filters", CdtValue::wrap);
  }

  /** The name of an aggregation or grouping function. */
  public static final class FunctionName {
    private final String value;

    private FunctionName(String value) {
      this.value = value;
    }

    static FunctionName of(String value) {
      // Null text maps to a null FunctionName, so the value field of an instance is never null and
      // equals and hashCode can use it directly.
      return value == null ? null : new FunctionName(value);
    }

    public String value() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      // Comparison is by exact, case-sensitive text, so "SUM" and "sum" are different functions.
      return o instanceof FunctionName && value.equals(((FunctionName) o).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return value;
    }
  }
}
