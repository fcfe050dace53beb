/*
 * Repeatedly unwraps Variant objects and values of the variant type that hold another Value,
 * stopping at the first value that is neither.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

/** Unwraps values held as variants. */
public final class Devariant {
  private Devariant() {
  }

  /** The value a variant holds (through any nesting); any other value as it is. Null stays null. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value devariant(Value value) {
    Value v = value;
    while (v != null) {
      if (v instanceof Variant) {
        v = ((Variant) v).toValue();
      } else if (v.getType().isVariant() && v.getValue() instanceof Value) {
        v = (Value) v.getValue();
      } else {
        return v;
      }
    }
    // Reached only when an unwrapping step yields null.
    return null;
  }
}
