/*
 * Gives access to the parts of a RecordQuery value: paging, a single filter, a logical expression
 * and an aggregation. Each getter reads its field through the CdtValue base and returns null when
 * the field holds a null value, otherwise a new wrapper of the matching class around it.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import javax.xml.namespace.QName;

/** Wraps a value of the RecordQuery data type: the query of a record type. */
public class RecordQuery extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RecordQuery");

  public RecordQuery() {
    super(QNAME);
  }

  public RecordQuery(Value<?> value) {
    super(QNAME, value);
  }

  public RecordQuery(RecordQuery other) {
    super(other);
  }

  public PagingInfo getPagingInfo() {
    Value<?> v = get("pagingInfo");
    return v.isNull() ? null : new PagingInfo(v);
  }

  /**
   * A null argument stores null; otherwise the wrapper's underlying value is stored, which
   * getPagingInfo later wraps in a new PagingInfo.
   */
  public void setPagingInfo(PagingInfo pagingInfo) {
    set("pagingInfo", pagingInfo == null ? null : pagingInfo.toValue());
  }

  public QueryFilter getFilter() {
    Value<?> v = get("filter");
    return v.isNull() ? null : new QueryFilter(v);
  }

  public LogicalExpression getLogicalExpression() {
    Value<?> v = get("logicalExpression");
    return v.isNull() ? null : new LogicalExpression(v);
  }

  public void setLogicalExpression(LogicalExpression logicalExpression) {
    set("logicalExpression", logicalExpression == null ? null : logicalExpression.toValue());
  }

  public RecordAggregation getAggregation() {
    Value<?> v = get("aggregation");
    return v.isNull() ? null : new RecordAggregation(v);
  }
}
