/*
 * Returns source type and UUID values packed into a list of untyped Object arrays.
 */
package com.torneno.record.service;

import java.util.List;

public interface RecordSourceCfgService {
    List<Object[]> getSourceTypeAndUuid();
}
