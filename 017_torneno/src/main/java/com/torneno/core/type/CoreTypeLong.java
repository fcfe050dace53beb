/*
 * Holds, as boxed Long constants, the ids that the type registry assigns to the record field type
 * and the record type reference type, read once when the class loads.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

/** Ids of the expression runtime's own types, as the type registry ({@link Type}) numbers them. */
public final class CoreTypeLong {
  public static final Long RECORD_FIELD = Type.RECORD_FIELD.getTypeId();
  /** A reference to a record type, held as the record type's UUID. */
  public static final Long RECORD_TYPE_REFERENCE = Type.RECORD_TYPE_REFERENCE.getTypeId();

  private CoreTypeLong() {}
}
