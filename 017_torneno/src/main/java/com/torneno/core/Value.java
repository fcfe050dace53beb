/*
 * Declares the older, minimal read view of an expression value: its type, its raw storage and
 * whether it is null.
 */
package com.torneno.core;

/**
 * The older view of an expression value, kept for the callers that use it. Every value is a
 * {@link com.torneno.core.expr.portable.Value}.
 */
public interface Value<T> {
  Type<T> getType();

  T getValue();

  boolean isNull();
}
