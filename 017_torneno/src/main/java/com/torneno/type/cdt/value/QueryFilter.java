/*
 * Gives typed access to a QueryFilter value's field, operator and value, each read and written by
 * its field name through the CdtValue base; as a Criteria it can stand for one filter condition.
 * The value getter wraps the stored value in FilterValue, which adds a number view of it.
 */
package com.torneno.type.cdt.value;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryFilterConstants;
import javax.xml.namespace.QName;

/** Wraps a value of the QueryFilter data type: a field, an operator and a value. */
public class QueryFilter extends CdtValue implements Criteria {
  public static final QName QNAME = QueryFilterConstants.QNAME;

  public QueryFilter() {
    super(QNAME);
  }

  public QueryFilter(Value<?> value) {
    super(QNAME, value);
  }

  public QueryFilter(QueryFilter other) {
    super(other);
  }

  public String getField() {
    return getString("field");
  }

  public void setField(String field) {
    setString("field", field);
  }

  public String getOperator() {
    return getString("operator");
  }

  public void setOperator(String operator) {
    setString("operator", operator);
  }

  /** The filter's value (a variant: its type is the type of the value it holds). */
  public FilterValue getValue() {
    return new FilterValue(get("value"));
  }

  public void setValue(Value<?> value) {
    set("value", value);
  }

  /** The value of a filter, with its number form. */
  public static final class FilterValue extends com.torneno.core.data.Variant {
    private static final long serialVersionUID = 1L;

    FilterValue(Value<?> value) {
      super(value);
    }

    /** The value as a number; text is parsed. */
    public double doubleValue() {
      Object v = getValue();
      // Numbers convert directly and anything else goes through its string form, so the text
      // "12.5" gives 12.5, while non-numeric text makes Double.parseDouble throw
      // NumberFormatException.
      return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v));
    }
  }
}
