/*
 * Reads a measure value's function, its field and its aggregation filters. It has only getters, so
 * measures are built from an existing value or copied from another wrapper.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.MeasureConstants;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the Measure data type: an aggregation function of a field with its filters. */
public class Measure extends CdtValue {
  public static final QName QNAME = MeasureConstants.QNAME;

  public Measure() {
    super(QNAME);
  }

  public Measure(Value<?> value) {
    super(QNAME, value);
  }

  public Measure(Measure other) {
    super(other);
  }

  public String getFunction() {
    return getString("function");
  }

  public String getField() {
    return getString("field");
  }

  public List<AggregationFilter> getFilters() {
    // Each list item becomes a new AggregationFilter, and an unset field gives an empty list.
    return getList("filters", AggregationFilter::new);
  }
}
