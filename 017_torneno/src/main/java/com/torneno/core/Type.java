/*
 * Keeps the older Type interface working on top of the portable expression types. Each constant is
 * assigned the portable constant itself, and the nested PropertyDescriptor adds only its old name
 * to the portable descriptor.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.Value;

/**
 * The older view of an expression type, kept for the callers that use it. Every type is a
 * {@link com.torneno.core.expr.portable.Type}, and these constants are the same objects as its
 * constants.
 */
public interface Type<T> {
  /**
   * These fields are interface constants, implicitly public, static and final, so the old and new
   * names refer to the same object.
   */
  com.torneno.core.expr.portable.Type<Integer> INTEGER = com.torneno.core.expr.portable.Type.INTEGER;
  com.torneno.core.expr.portable.Type<Double> DOUBLE = com.torneno.core.expr.portable.Type.DOUBLE;
  com.torneno.core.expr.portable.Type<String> STRING = com.torneno.core.expr.portable.Type.STRING;
  com.torneno.core.expr.portable.Type<Integer> BOOLEAN = com.torneno.core.expr.portable.Type.BOOLEAN;
  com.torneno.core.expr.portable.Type<Integer> DATE = com.torneno.core.expr.portable.Type.DATE;
  com.torneno.core.expr.portable.Type<Integer> TIME = com.torneno.core.expr.portable.Type.TIME;
  com.torneno.core.expr.portable.Type<Double> TIMESTAMP = com.torneno.core.expr.portable.Type.TIMESTAMP;
  com.torneno.core.expr.portable.Type<Integer> DATE_WITH_TZ = com.torneno.core.expr.portable.Type.DATE_WITH_TZ;
  com.torneno.core.expr.portable.Type<Double> TIMESTAMP_WITH_TZ = com.torneno.core.expr.portable.Type.TIMESTAMP_WITH_TZ;
  com.torneno.core.expr.portable.Type<Long> INTERVAL_D_S = com.torneno.core.expr.portable.Type.INTERVAL_D_S;

  Long getTypeId();

  String getTypeName();

  boolean isListType();

  boolean isRecordType();

  Type<?> getFoundation();

  PropertyDescriptor[] getInstanceProperties();

  /** The index of the instance property of that name; -1 when there is none. */
  int getInstancePropertyIndex(String name);

  /**
   * Wraps storage of T as a Value of this type.
   */
  Value<T> valueOf(T value);

  /** A named, typed property of a data type. */
  class PropertyDescriptor extends com.torneno.core.expr.portable.PropertyDescriptor {
    /**
     * Only the constructor is added, so serialized descriptors carry no extra fields beyond the
     * portable base.
     */
    private static final long serialVersionUID = 1L;

    public PropertyDescriptor(com.torneno.core.expr.portable.Type<?> type, String name) {
      super(type, name);
    }
  }
}
