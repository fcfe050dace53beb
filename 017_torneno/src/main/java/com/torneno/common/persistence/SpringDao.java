/*
 * Describes the basic create, read, update and delete operations of a DAO for one entity type,
 * keyed by a serializable identifier.
 */
package com.torneno.common.persistence;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A DAO for one entity type, used inside Spring-managed transactions.
 *
 * @param <T> the type the entities are seen as
 * @param <ID> the identifier type
 */
public interface SpringDao<T, ID extends Serializable> {
  /**
   * Returns the identifier given to the new object.
   */
  ID create(T object);

  void update(T object);

  T get(ID id);

  /** The stored objects with the given ids (unknown ids are left out). */
  List<T> get(Set<ID> ids);

  void delete(ID id);

  List<T> getAll();

  /** Saves a new object or stores a known one's state; returns the stored object. */
  T createOrUpdate(T object);

  long count();

  void deleteAll();
}
