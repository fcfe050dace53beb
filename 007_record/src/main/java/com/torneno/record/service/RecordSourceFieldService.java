/*
 * Read-only lookup of record source fields: a total count, every field, or subsets selected by a
 * set of numeric IDs or UUIDs.
 */
package com.torneno.record.service;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Set;

public interface RecordSourceFieldService {
    long count();

    List<ReadOnlyRecordSourceField> getAll();

    List<ReadOnlyRecordSourceField> get(Set<Long> ids);

    List<ReadOnlyRecordSourceField> getByUuids(Set<String> uuids);
}
