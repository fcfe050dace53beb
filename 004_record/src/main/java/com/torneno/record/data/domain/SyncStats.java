/*
 * Sync statistics per record type uuid: a read-only id, a settable last-update time in
 * milliseconds and a row count.
 */
package com.torneno.record.data.domain;

public interface SyncStats {
    Long getId();

    String getRecordTypeUuid();

    void setRecordTypeUuid(String recordTypeUuid);

    Long getLastUpdatedMs();

    void setLastUpdatedMs(Long lastUpdatedMs);

    Integer getRowCount();

    void setRowCount(Integer rowCount);
}
