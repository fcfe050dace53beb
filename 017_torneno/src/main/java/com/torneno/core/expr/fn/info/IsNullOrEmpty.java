/*
 * Unwraps variants first, then treats null, zero-length text and zero-length lists as empty.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

/** Whether a value is null, empty text or an empty list. */
public final class IsNullOrEmpty {
  private IsNullOrEmpty() {
  }

  public static boolean isNullOrEmpty(Value<?> value) {
    Value<?> v = Devariant.devariant(value);
    if (v == null || v.isNull()) {
      return true;
    }
    Object o = v.getValue();
    // Only text of length zero counts as empty; text of spaces does not.
    if (o instanceof String) {
      return ((String) o).isEmpty();
    }
    // Any other value, such as 0, false or a record, counts as not empty.
    return v.getType().isListType() && v.getLength() == 0;
  }
}
