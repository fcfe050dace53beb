/*
 * Reads and writes an aggregation filter value through the field map kept by CdtValue. The target
 * type is stored as the enum constant's name. The filters are stored as a LogicalExpression record
 * and read back as a new wrapper. The relationship path is read as a list of strings.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AggregationFilterConstants;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the AggregationFilter data type: the filters applied to the base or a related record type of an aggregation. */
public class AggregationFilter extends CdtValue {
  public static final QName QNAME = AggregationFilterConstants.QNAME;

  public AggregationFilter() {
    super(QNAME);
  }

  public AggregationFilter(Value<?> value) {
    super(QNAME, value);
  }

  public AggregationFilter(AggregationFilter other) {
    super(other);
  }

  public AggregationFilterTargetType getFilterTargetType() {
    String t = getString("filterTargetType");
    // A stored name that matches no AggregationFilterTargetType constant makes valueOf throw
    // IllegalArgumentException.
    return t == null ? null : AggregationFilterTargetType.valueOf(t);
  }

  public void setFilterTargetType(AggregationFilterTargetType filterTargetType) {
    // Stores name(), the same text that valueOf in the getter parses back.
    setString("filterTargetType", filterTargetType == null ? null : filterTargetType.name());
  }

  /** The relationship (query info) that the filters apply to, for a related record target. */
  public String getFilterTarget() {
    return getString("filterTarget");
  }

  public void setFilterTarget(Value<?> filterTarget) {
    set("filterTarget", filterTarget);
  }

  public LogicalExpression getFilters() {
    Value<?> v = get("filters");
    // An unset or null field gives null; otherwise every call returns a new wrapper whose setters
    // change only its own field map, so edits must be written back with setFilters.
    return v.isNull() ? null : new LogicalExpression(v);
  }

  public void setFilters(LogicalExpression filters) {
    set("filters", filters == null ? null : filters.toValue());
  }

  /** The uuid of the record type that the filter target leads to. */
  public String getTargetRecordTypeUuid() {
    return getString("targetRecordTypeUuid");
  }

  /** The relationship uuids from the base record type to the filter target. */
  public List<String> getRelationshipPath() {
    // Each item is cast to string storage, a null item stays null, and an unset field gives an
    // empty list.
    return getList("relationshipPath", v -> (String) Type.STRING.castStorage(v, null));
  }
}
