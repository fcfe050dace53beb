/*
 * Gives read access to a RecordAggregation value, whose QName is built here in the Type namespace
 * rather than taken from a constants class. Its one field, columns, comes back with each item
 * wrapped as a RecordAggregationColumn.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the RecordAggregation data type: the grouping and measure columns of a query. */
public class RecordAggregation extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordAggregation");

  public RecordAggregation() {
    super(QNAME);
  }

  public RecordAggregation(Value<?> value) {
    super(QNAME, value);
  }

  public RecordAggregation(RecordAggregation other) {
    super(other);
  }

  public List<RecordAggregationColumn> getColumns() {
    return getList("columns", RecordAggregationColumn::new);
  }
}
