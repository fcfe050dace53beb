package com.torneno.record.query.semanticsearch.validations;

import com.torneno.type.cdt.value.RecordQuery;

import java.util.Arrays;
import java.util.Objects;

public record SemanticSearchValidatorData(
    RecordQuery recordQuery,
    String[] selectedFields,
    String recordTypeUuid
) {

    /**
     * Custom equals implementation is needed to handle arrays such as {@link SemanticSearchValidatorData#selectedFields}
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        SemanticSearchValidatorData that = (SemanticSearchValidatorData) o;
        // deepEquals compares the array contents. Two instances holding distinct arrays with the
        // same field names are therefore equal.
        return Objects.equals(recordTypeUuid, that.recordTypeUuid) && Objects.equals(recordQuery,
            that.recordQuery) && Objects.deepEquals(selectedFields, that.selectedFields);
    }

    /**
     * Custom hashCode implementation is needed to handle arrays such as {@link SemanticSearchValidatorData#selectedFields}
     */
    @Override
    public int hashCode() {
        // Hashing the array contents keeps hashCode consistent with the content-based equals.
        return Objects.hash(recordQuery, Arrays.hashCode(selectedFields), recordTypeUuid);
    }

    /**
     * Custom toString implementation is needed to handle arrays such as {@link SemanticSearchValidatorData#selectedFields}
     */
    @Override
    public String toString() {
        // Arrays.toString prints the field names rather than the array's identity.
        return "SemanticValidatorData{" + "recordQuery=" + recordQuery + ", selectedFields="
            + Arrays.toString(selectedFields) + ", recordTypeUuid='" + recordTypeUuid + '\'' + '}';
    }
}
