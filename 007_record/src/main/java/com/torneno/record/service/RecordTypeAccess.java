package com.torneno.record.service;

import com.torneno.common.service.EntityService;
import com.torneno.exceptions.InsufficientPrivilegesException;

/**
 * Access related methods for record types
 */
public interface RecordTypeAccess {
    /**
     * Ensure the current logged in user has privileges on the specified record type.
     *
     * @param recordTypeId a record type ID
     * @param action the EntityService#Action to take against the record type
     * @throws InsufficientPrivilegesException if the user does not have sufficient privileges on the record type for that action
     */
    void ensureSufficientPrivilegesForRecordType(Long recordTypeId, EntityService.Action action) throws InsufficientPrivilegesException;

    /**
     * Returns an int count, while RecordSourceFieldService.count returns a long.
     */
    int countRecordTypes();
}
