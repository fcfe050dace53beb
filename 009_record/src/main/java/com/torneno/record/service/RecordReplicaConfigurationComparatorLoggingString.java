/*
 * Fixed log message templates that the replica configuration comparator passes to its
 * non-sensitive debug logger when a configuration check fails or when parsing record sources
 * fails; each constant stores its text and returns it through getNonSensitiveLogMessage.
 */
package com.torneno.record.service;

import com.torneno.record.logging.AllowedLoggingString;

enum RecordReplicaConfigurationComparatorLoggingString implements AllowedLoggingString {
    SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE(
            "Sync latest data configurations are not current for the record type with UUID: %s"
    ),
    /**
     * Its two placeholders are filled in order with the record field UUID and then the record type
     * UUID, matching the argument order used in isSpecialAttributeCurrent.
     */
    SYNC_LATEST_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD(
            "Sync latest data configurations are not current for the record field UUID: %s in the record type with UUID %s"
    ),
    ERROR_PARSING_RECORD_SOURCES(
            "Error parsing the record sources when checking if they are equal."
    ),
    INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_TYPE(
            "Incremental sync isActivated configuration is not current for the record type with UUID: %s"
    ),
    INCREMENTAL_SYNC_DATA_CONFIGURATION_NOT_CURRENT_RECORD_FIELD(
            "Incremental sync last modified field configuration is not current for the record field UUID: %s in the record type with UUID %s"
    ),
    ;

    private final String logMessage;

    RecordReplicaConfigurationComparatorLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    @Override
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }
}
