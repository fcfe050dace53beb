/*
 * Persists events configs of type T: create, update and delete by id, with lookups by uuid, by
 * event record type uuid, or all.
 */
package com.torneno.recordevents.persistence;

import java.util.List;

/**
 * Stores record events configs.
 */
public interface RecordEventsCfgStorage<T> {
  Long create(T cfg);

  void update(T cfg);

  void delete(Long id);

  /** The config with the given uuid, or null. */
  T get(String uuid);

  List<T> getByEventRecordTypeUuid(String uuid);

  /** How many distinct base record types have an events config. */
  Long getUniqueBaseRecordTypeCount();

  List<T> getAll();
}
