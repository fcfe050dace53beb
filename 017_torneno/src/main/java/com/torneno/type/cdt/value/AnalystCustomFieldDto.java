/*
 * Reads the fields of an analyst custom field value through the typed getters of CdtValue. It has
 * no setters, so instances are built from an existing value or copied from another wrapper.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import javax.xml.namespace.QName;

/** Wraps a value of the AnalystCustomFieldDto data type: a custom field that an analyst defines for a query. */
public class AnalystCustomFieldDto extends CdtValue {
  public static final QName QNAME = new QName(Type.NAMESPACE, "AnalystCustomFieldDto");

  public AnalystCustomFieldDto() {
    super(QNAME);
  }

  public AnalystCustomFieldDto(Value<?> value) {
    super(QNAME, value);
  }

  public AnalystCustomFieldDto(AnalystCustomFieldDto other) {
    super(other);
  }

  public Long getId() {
    Value<?> v = get("id");
    // Any numeric storage becomes a long through Number.longValue; for example, an Integer 42
    // gives 42L. A non-number value makes the cast throw ClassCastException.
    return v.isNull() ? null : ((Number) v.getValue()).longValue();
  }

  public String getUuid() {
    return getString("uuid");
  }

  /** The qualified name of the field's type, in "{namespace}name" form. */
  public String getReturnType() {
    return getString("returnType");
  }

  public String getDisplayName() {
    return getString("displayName");
  }

  public String getDescription() {
    return getString("description");
  }

  public String getExpression() {
    return getString("expression");
  }

  /** The default value of the field (text or a number, as given). */
  public Object getDefaultValue() {
    // Returns the raw Java value with no cast, so callers must check its class.
    return getObject("defaultValue");
  }

  public String getFieldTemplateType() {
    return getString("fieldTemplateType");
  }
}
