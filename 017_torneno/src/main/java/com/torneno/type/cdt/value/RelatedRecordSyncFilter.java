/*
 * Gives read access to a RelatedRecordSyncFilter value: the record type, the relationship and the
 * logical expression that filters the relationship's records. Each getter reads its field through
 * the CdtValue base and returns null for a null value, otherwise wraps it in
 * DesignerDtoRecordType, DesignerDtoRecordRelationshipCfg or LogicalExpression.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RelatedRecordSyncFilterConstants;
import javax.xml.namespace.QName;

/** Wraps a value of the RelatedRecordSyncFilter data type: the filter that limits the related records synced through a relationship. */
public class RelatedRecordSyncFilter extends CdtValue {
  public static final QName QNAME = RelatedRecordSyncFilterConstants.QNAME;

  public RelatedRecordSyncFilter() {
    super(QNAME);
  }

  public RelatedRecordSyncFilter(Value<?> value) {
    super(QNAME, value);
  }

  public RelatedRecordSyncFilter(RelatedRecordSyncFilter other) {
    super(other);
  }

  public DesignerDtoRecordType getRecordType() {
    Value<?> v = get("recordType");
    return v.isNull() ? null : new DesignerDtoRecordType(v);
  }

  public DesignerDtoRecordRelationshipCfg getRelationship() {
    Value<?> v = get("relationship");
    return v.isNull() ? null : new DesignerDtoRecordRelationshipCfg(v);
  }

  public LogicalExpression getLogicalExpression() {
    Value<?> v = get("logicalExpression");
    return v.isNull() ? null : new LogicalExpression(v);
  }
}
