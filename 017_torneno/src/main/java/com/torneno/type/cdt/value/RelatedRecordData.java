/*
 * Gives read access to a RelatedRecordData value: which relationship to follow, a row limit, sort
 * entries and a filter. Sort items are wrapped as SortInfo, and the filter as a LogicalExpression
 * unless its field holds a null value, in which case null is returned.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the RelatedRecordData data type: how the records of a relationship are returned with a query. */
public class RelatedRecordData extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "RelatedRecordData");

  public RelatedRecordData() {
    super(QNAME);
  }

  public RelatedRecordData(Value<?> value) {
    super(QNAME, value);
  }

  public RelatedRecordData(RelatedRecordData other) {
    super(other);
  }

  /** The relationship: its query info text, or the record field it was given as. */
  public Object getRelationship() {
    // Returned as a plain Object, so callers must check which form it has.
    return getObject("relationship");
  }

  public Integer getLimit() {
    return getInteger("limit");
  }

  public List<SortInfo> getSort() {
    return getList("sort", SortInfo::new);
  }

  public LogicalExpression getFilter() {
    Value<?> v = get("filter");
    return v.isNull() ? null : new LogicalExpression(v);
  }
}
