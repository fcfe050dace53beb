/*
 * Pairs a type id with a value that can be replaced later. Equality, hashing and printing all
 * reach into arrays, so two values holding arrays with equal contents compare, hash and print
 * alike.
 */
package com.torneno.suiteapi.type;

import com.torneno.core.expr.portable.PortableTypedValue;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A value together with the id of its instance type.
 */
public class TypedValue implements PortableTypedValue, Serializable {
  private static final long serialVersionUID = 1L;

  private final Long instanceType;
  private Object value;

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TypedValue that = (TypedValue) o;
    return Objects.equals(instanceType, that.instanceType) && Objects.deepEquals(value, that.value);
  }

  @Override
  public int hashCode() {
    // Wrapping the value in a one-element array lets deepHashCode hash nested array contents,
    // which matches deepEquals in equals. With a null type and a null value the result is 31.
    return 31 * Objects.hashCode(instanceType) + Arrays.deepHashCode(new Object[] {value});
  }

  @Override
  public String toString() {
    // Only Object arrays are printed element by element. A primitive array such as int[] goes to
    // String.valueOf and prints its identity string.
    String v = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    return "TypedValue[type=" + instanceType + ", value=" + v + "]";
  }
}
