/*
 * A generic contract for objects that expose an id of type T.
 */
package com.torneno.type;

/** An object identified by an id. */
public interface Id<T> {
  T getId();
}
