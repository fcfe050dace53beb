package com.torneno.record.data.recordloaders;

import java.util.Set;

/**
 * Provides methods to read primary keys requiring synchronization.
 */
public interface SyncedPrimaryKeysHelper {

    /**
     * Reads the primary key values requiring synchronization for a given record type
     *
     * @param recordTypeUuid The UUID
     */
    Set<Object> read(String recordTypeUuid);
}
