/*
 * Fixed log messages that the sync transaction hands to the non-sensitive logger, one per enum
 * constant; each constant gives back its text through getNonSensitiveLogMessage.
 */
package com.torneno.record.data.recordloaders.ads;

import com.torneno.record.logging.AllowedLoggingString;

enum AdsSyncTransactionLoggingString implements AllowedLoggingString {

    COMMIT_FAILED_MERGE_CONFLICT("Commit failed due to merge conflict. Retrying."),
    COMMIT_FAILED_CONSTRAINT_VIOLATION("Commit failed due to constraint violation."),
    COMMIT_FAILED_ADS_USER_INPUT_EXCEPTION("Commit failed due to AdsUserInputException."),
    COMMIT_ASSUMING_ADMIN_CONTEXT("No current user, so cannot run commitImmediate as that "
                + "user. Running in current security context instead (assuming admin)."),
    BRANCH_TIMEOUT("Branch timeout while writing data, " +
            "attempting in a new branch with the same source data"),
    TABLE_DOES_NOT_EXIST("Table does not exist. Retrying."),
    SYNC_LOCK_PK_DOES_NOT_EXIST("PK does not exist in sync-lock table. Retrying."),
    SYNC_LOCK_DUPLICATE_UK("Duplicate UK in sync-lock table. Retrying."),
    /**
     * The %s here and in the next constant is filled by the caller, which passes the record type
     * uuid as its only argument.
     */
    ADDING_TO_PKS_REQUIRING_SYNC("Adding id(s) to pks-requiring-sync for [record type uuid=%s]."),
    REMOVING_FROM_PKS_REQUIRING_SYNC("Removing id(s) from pks-requiring-sync for [record type "
        + "uuid=%s]."),
    UNEXPECTED_ERROR_WITH_SYNC_LOCK("Encountered unexpected error writing to sync-lock table.")
    ;

    private final String logMessage;

    AdsSyncTransactionLoggingString(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the stored text as is, with any placeholder still unfilled.
     */
    public String getNonSensitiveLogMessage() {
        return logMessage;
    }

}
