/*
 * Declares one method that returns a list of UUID strings and takes no arguments.
 */
package com.torneno.record.service;

import java.util.List;

public interface ReadOnlyRecordTypeDefinitionService {
    List<String> getAllVisibleUuids();
}
