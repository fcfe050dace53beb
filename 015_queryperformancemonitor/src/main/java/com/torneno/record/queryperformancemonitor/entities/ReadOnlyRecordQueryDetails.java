/*
 * Read view of stored query details: id, text and SHA-256 string.
 */
package com.torneno.record.queryperformancemonitor.entities;

public interface ReadOnlyRecordQueryDetails {
    Long getId();

    String getQueryDetails();

    String getQueryDetailsSha256();
}
