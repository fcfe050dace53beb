/*
 * Answers type lookups from the type registry. Each type becomes a Datatype description: its id,
 * name, foundation, list flag, the id of its list type, and its properties by name and type id. A
 * cast turns the typed value into a registry value, casts it with the target type and wraps the
 * result back. Deactivated versions are never found.
 */
package com.torneno.type;

import com.torneno.core.API;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.QueryFilterConstants;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypedValue;
import javax.xml.namespace.QName;

/**
 * The type service over the program's type registry ({@link Type}): it describes the built-in
 * types and the data types registered there. The registry keeps only the current version of each
 * type, so there are no deactivated versions to find.
 */
public class TypeServiceImpl implements ExtendedTypeService {
  // The built-in data types whose constants declare their fields, declared before the service and
  // the expressions' type constructors are first asked for them.
  static {
    // Looking up these two names in a static block makes them run when the class is initialized,
    // before any method here can be called.
    Type.getType(LogicalExpressionConstants.QNAME);
    Type.getType(QueryFilterConstants.QNAME);
  }

  @Override
  public Datatype getType(Long id) {
    if (id == null) {
      return null;
    }
    try {
      return describe(Type.getType(id));
    } catch (IllegalArgumentException unknown) {
      return null;
    }
  }

  @Override
  public Datatype getTypeByQualifiedName(QName qualifiedName) {
    // Unlike getType, this lookup catches no failure.
    return qualifiedName == null ? null : describe(Type.getType(qualifiedName));
  }

  @Override
  public Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName) {
    return null;
  }

  @Override
  public TypedValue cast(Long typeId, TypedValue value) {
    if (value == null) {
      return null;
    }
    Type<Object> to = Type.getType(typeId);
    return API.valueToTypedValue(to.cast(API.typedValueToValue(value), null));
  }

  private static Datatype describe(Type<?> t) {
    // A list type reports null for its list-of id. A non-list type reports both its own id and the
    // id of listOf().
    boolean list = t.isListType();
    PropertyDescriptor[] props = t.getInstanceProperties();
    NamedTypedValue[] properties = new NamedTypedValue[props.length];
    for (int i = 0; i < props.length; i++) {
      // Each property becomes a NamedTypedValue of its name and its type's id, kept in the
      // registry's order.
      properties[i] = new NamedTypedValue(props[i].getName(), props[i].getType().getTypeId());
    }
    return new Datatype(t.getTypeId(), t.getQName(), t.getFoundation().getTypeId(), list,
        list ? null : t.listOf().getTypeId(), properties);
  }
}
