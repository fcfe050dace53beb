/*
 * Reads and writes a logical expression value. The operator is stored as the enum constant's name.
 * The items are stored as a list of variants and read back through wrap, so nested filters and
 * expressions return as wrappers. The class is also usable wherever a Criteria is expected.
 */
package com.torneno.type.cdt.value;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.LogicalOperator;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the LogicalExpression data type: an operator and its filters, nested expressions and searches. */
public class LogicalExpression extends CdtValue implements Criteria {
  public static final QName QNAME = LogicalExpressionConstants.QNAME;

  public LogicalExpression() {
    super(QNAME);
  }

  public LogicalExpression(Value<?> value) {
    super(QNAME, value);
  }

  public LogicalExpression(LogicalExpression other) {
    super(other);
  }

  public LogicalOperator getOperator() {
    String op = getString("operator");
    // A stored name that matches no LogicalOperator constant makes valueOf throw
    // IllegalArgumentException.
    return op == null ? null : LogicalOperator.valueOf(op);
  }

  public void setOperator(LogicalOperator operator) {
    setString("operator", operator == null ? null : operator.name());
  }

  /**
   * The items: a QueryFilter, LogicalExpression or AggregationFilter wrapper for a value of those
   * types, otherwise the item's Value.
   */
  public List<Object> getLogicalExpressionOrFilterOrSearch() {
    // Every call builds new wrappers, and changing one leaves this expression unchanged until the
    // list is set again.
    return getList(LogicalExpressionConstants.LOGICAL_EXPRESSION_OR_FILTER_OR_SEARCH, CdtValue::wrap);
  }

  /** Sets the items from wrappers, Values or variants. */
  public void setLogicalExpressionOrFilterOrSearch(List<?> items) {
    // Replaces the whole item list; a null list stores a null value, and an empty list stores an
    // empty one.
    setList(LogicalExpressionConstants.LOGICAL_EXPRESSION_OR_FILTER_OR_SEARCH, items);
  }
}
