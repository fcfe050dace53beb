/*
 * A minimal supplier interface with a single get method.
 */
package com.torneno.suiteapi.common;

/** Supplies a value when it is asked for. */
public interface Provider<T> {
  T get();
}
