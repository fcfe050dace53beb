/*
 * A TypedValue with a name, used for bindings and datatype instance properties.
 */
package com.torneno.suiteapi.type;

import java.util.Objects;

/**
 * A typed value with a name: a binding or an instance property of a datatype.
 */
public class NamedTypedValue extends TypedValue {
  private static final long serialVersionUID = 1L;

  private final String name;

  public NamedTypedValue(String name, Long instanceType) {
    // A binding with no value: only the instance type is set.
    super(instanceType, null);
    this.name = name;
  }

  public NamedTypedValue(TypedValue typedValue, String name) {
    // Copies the type and the value from the given TypedValue, which must not be null.
    super(typedValue.getInstanceType(), typedValue.getValue());
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    // Equal only if the TypedValue part is equal and the names match.
    return super.equals(o) && Objects.equals(name, ((NamedTypedValue) o).name);
  }

  @Override
  public int hashCode() {
    // Mixes the parent hash with the name's hash using the factor 31, matching the fields that
    // equals compares.
    return 31 * super.hashCode() + Objects.hashCode(name);
  }
}
