/*
 * Outcome of one validation: a null error code means success, and otherwise the code plus its
 * arguments describe the failure.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Objects;

public record ValidationResult(ErrorCode errorCode, Object... errorArgs) {

    public ValidationResult() {
        // Calling with a single null gives a null code and an empty argument array, which is the
        // success state.
        this(null);
    }

    public boolean isSuccessful() {
        return errorCode == null;
    }

    public boolean hasError() {
        return !isSuccessful();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        var that = (ValidationResult) obj;
        // Argument arrays are compared by content here, where the record's default would compare
        // them by reference. Error codes are compared by identity.
        return this.errorCode == that.errorCode && Arrays.equals(this.errorArgs, that.errorArgs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorCode, Arrays.hashCode(errorArgs));
    }

    @Override
    public String toString() {
        return "ValidationResult[" + "errorCode=" + errorCode + ", " + "errorArgs=" + Arrays.toString(errorArgs) + ']';
    }

}
