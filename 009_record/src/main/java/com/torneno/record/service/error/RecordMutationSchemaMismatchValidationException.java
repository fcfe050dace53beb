/*
 * Schema mismatch exception for record writes that can collect several error codes with their
 * arguments and report them as one message. Callers build it with the default or a given code, add
 * entries with addErrorCode, and then read getMessage or getLocalizedMessage, which prefer the
 * collected entries over the constructor's code.
 */
package com.torneno.record.service.error;

import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordMutationSchemaMismatchValidationException extends RecordSourceWriteException {

    /**
     * Starts empty in every constructor; entries keep the order they were added in and decide what
     * the message methods return.
     */
    private final List<SchemaMismatchError> errorList;

    public RecordMutationSchemaMismatchValidationException() {
        super(ErrorCode.RECORD_MUTATION_SOURCE_SCHEMA_MISMATCH);
        this.errorList = new ArrayList<>();
    }

    public RecordMutationSchemaMismatchValidationException(ErrorCode errorCode, Object... errorCodeArgs) {
        super(errorCode, errorCodeArgs);
        this.errorList = new ArrayList<>();
    }

    public RecordMutationSchemaMismatchValidationException(Throwable cause, ErrorCode errorCode,
                                                           Object... errorCodeArgs) {
        super(cause, errorCode, errorCodeArgs);
        this.errorList = new ArrayList<>();
    }

    /**
     * The argument array is stored as given and is only formatted when a message is requested.
     */
    public void addErrorCode(ErrorCode errorCode, Object... errorCodeArgs) {
        this.errorList.add(new SchemaMismatchError(errorCode, errorCodeArgs));
    }

    @Override
    public String getMessage() {
        // Fixed to Locale.US, so the plain message does not vary with the default locale.
        return getLocalizedMessage(Locale.US);
    }

    public String getLocalizedMessage(Locale locale) {
        // With no added entries the message comes from the constructor's code; otherwise that code
        // is left out and each entry becomes one line, so two added codes give two lines joined by
        // a newline.
        if (this.errorList.isEmpty()) {
            return super.getMessage();
        }
        return this.errorList.stream()
            .map(e -> e.getErrorCode().getMessage(new LocaleFormatter(locale), e.getErrorCodeArgs()))
            .collect(Collectors.joining("\n"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RecordMutationSchemaMismatchValidationException that = (RecordMutationSchemaMismatchValidationException) o;
        // Equal only when the base state and the collected entry lists are both equal.
        return Objects.equals(errorList, that.errorList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), errorList);
    }

    private static class SchemaMismatchError {
        private final ErrorCode errorCode;
        private final Object[] errorCodeArgs;

        public SchemaMismatchError(ErrorCode errorCode,
                                   Object[] errorCodeArgs) {
            this.errorCode = errorCode;
            this.errorCodeArgs = errorCodeArgs;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        public Object[] getErrorCodeArgs() {
            return errorCodeArgs;
        }
    }
}
