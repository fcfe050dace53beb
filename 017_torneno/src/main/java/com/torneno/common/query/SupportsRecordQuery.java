package com.torneno.common.query;

/**
 * A query of records that a record data service can run.
 */
public interface SupportsRecordQuery {
}
