package com.torneno.record.data.sourceloaders;

import com.torneno.record.logging.AllowedLoggingString;

/**
 * Messages to be logged must be added to this enum. This ensures that logger statements don't contain variable data that might
 * be customer-sensitive (ex, query results)
 */
enum SourceLoaderLoggingString implements AllowedLoggingString {

    /**
     * Fixed text with no variable data, so it can be logged as is.
     */
    ADS_DISK_SPACE_CHECK_FAILED("ADS disk space check invocation failed. Sync will continue."),
    ;

    private final String logMessage;

    SourceLoaderLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Always returns the constant text given to the constant.
     */
    public String getNonSensitiveLogMessage(){
        return this.logMessage;
    }
}
