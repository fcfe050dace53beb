/*
 * Subtype of SyncedRecordTypeSourceValidator that adds no methods.
 */
package com.torneno.record.sources.schema;

public interface DefaultRecordTypeSourceValidator extends SyncedRecordTypeSourceValidator{}
