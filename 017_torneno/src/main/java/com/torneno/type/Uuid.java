/*
 * A generic contract for objects that expose a uuid of type T.
 */
package com.torneno.type;

/** An object identified by a uuid. */
public interface Uuid<T> {
  T getUuid();
}
