/*
 * Observers are told of type changes either with or without the set of affected type ids.
 */
package com.torneno.type;

/** Told when datatypes are created, changed or deactivated. */
public interface TypeServiceObserver {
  void datatypeModified(TypeModificationImpacts typeModificationImpacts);

  void datatypeModified();
}
