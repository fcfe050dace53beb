/*
 * Wraps any Value so that it reports the type and Java value of what it holds. Nested Variants are
 * unwrapped down to the innermost value, so wrapping never stacks.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A value held as a variant (an item of a list of variants): it reports the type and Java value of
 * the value it holds.
 */
public class Variant extends Value<Object> {
  private static final long serialVersionUID = 1L;

  public Variant(Value<?> value) {
    super(typeOf(value), value == null ? null : unwrap(value).getValue());
  }

  @SuppressWarnings("unchecked")
  private static Type<Object> typeOf(Value<?> value) {
    return value == null ? Type.NULL : (Type<Object>) unwrap(value).getType();
  }

  private static Value<?> unwrap(Value<?> value) {
    Value<?> v = value;
    // Steps inward while the Java value is itself a Variant; for example, a Value holding a
    // Variant of integer 5 unwraps to type INTEGER and value 5.
    while (v.getValue() instanceof Variant) {
      v = (Variant) v.getValue();
    }
    return v;
  }

  /** The value as a variant; a Variant is returned as it is. */
  public static Variant toVariant(Value<?> value) {
    // Returning an existing Variant unchanged avoids a second wrapping.
    return value instanceof Variant ? (Variant) value : new Variant(value);
  }

  /** The held value as a plain Value of its own type. */
  public Value<Object> toValue() {
    return new Value<>(getType(), getValue());
  }
}
