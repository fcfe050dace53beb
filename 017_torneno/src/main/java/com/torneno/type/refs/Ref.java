/*
 * The common contract of the reference types: an id and a uuid, each typed by the implementer.
 */
package com.torneno.type.refs;

/**
 * A reference to a design object by its id and/or its uuid.
 *
 * @param <I> the id's type
 * @param <U> the uuid's type
 */
public interface Ref<I, U> {
  I getId();

  U getUuid();
}
