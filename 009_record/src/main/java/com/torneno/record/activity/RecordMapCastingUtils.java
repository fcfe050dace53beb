/*
 * Converts the generic value handed to a record mutation activity into a list of record maps. The
 * write and delete paths treat missing and null input differently. Both accept a single RecordMap,
 * a RecordMap array or a Variant array. Both share castFromVariantArray, which unwraps each
 * variant and fails the whole cast on the first element that does not hold a RecordMap.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.service.error.RecordMutationValidationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Helper functions to cast from Values to BDSs based on the behavior required for insert and delete. */
final class RecordMapCastingUtils {

    private RecordMapCastingUtils() {}

    /**
     * Null input or an empty list is an error for writes, since a write needs at least one record.
     * A RecordMap array becomes a fixed-size list view with any null entries kept. Every element
     * of a Variant array is kept, so a null variant still reaches the RecordMap check and fails
     * it.
     */
    static List<RecordMap> castToRecordMapForWrite(Value<?> recordsValue) {
        if (Value.isNull(recordsValue) || Value.isEmptyList(recordsValue)) {
            throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_NULL_INPUT);
        }
        Object recordsObject = recordsValue.getValue();
        if (recordsObject instanceof RecordMap) {
            return Collections.singletonList((RecordMap) recordsObject);
        } else if (recordsObject instanceof RecordMap[]) {
            return Arrays.asList((RecordMap[]) recordsObject);
        } else if (recordsObject instanceof Variant[]) {
            return castFromVariantArray(recordsValue, recordVariant -> true);
        }

        // Any other value type is rejected, and its type name is put in the error.
        throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_WRONG_INPUT_TYPE, recordsValue.getType().getTypeName());
    }

    /**
     * We null filter for delete activities so that we only delete the specified identifying records
     */
    static List<RecordMap> castToRecordMapForDelete(Value<?> recordsValue) {
        // For deletes, null or empty input means there is nothing to delete, so an empty list
        // comes back instead of an error.
        if (Value.isNull(recordsValue) || Value.isEmptyList(recordsValue)) {
            return Collections.emptyList();
        }
        Object recordsObject = recordsValue.getValue();
        if (recordsObject instanceof RecordMap) {
            return Collections.singletonList((RecordMap) recordsObject);
        } else if (recordsObject instanceof RecordMap[]) {
            // Null entries are dropped here, unlike on the write path, so only records that are
            // actually present are deleted.
            return Arrays.stream((RecordMap[]) recordsObject).filter(Objects::nonNull).collect(Collectors.toList());
        } else if (recordsObject instanceof Variant[]) {
            // Null variants are skipped before unwrapping. Only non-null variants must hold a
            // RecordMap.
            return castFromVariantArray(recordsValue, recordVariant -> !Value.isNull(recordVariant));
        } else if (recordsObject instanceof Object[]) {
            // Only an array made up entirely of nulls is accepted here
            if (Arrays.stream((Object[]) recordsObject).anyMatch(Objects::nonNull)) {
                // For example, an Object array holding one string lands here. An array holding
                // only nulls is treated like empty input.
                throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_WRONG_INPUT_TYPE, recordsValue.getType().getTypeName());
            } else {
                return Collections.emptyList();
            }
        }

        throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_WRONG_INPUT_TYPE, recordsValue.getType().getTypeName());
    }

    /**
     * The filter runs before the map, so variants it rejects are never unwrapped. The error names
     * the failing variant's own type, not the type of the whole array.
     */
    private static List<RecordMap> castFromVariantArray(Value<?> recordsValue, Predicate<Variant> variantFilter) {
        return Arrays.stream((Variant[]) recordsValue.getValue())
                .filter(variantFilter)
                .map(recordVariant -> {
                    if (recordVariant.getValue() instanceof RecordMap) {
                        return (RecordMap) recordVariant.getValue();
                    }
                    throw new RecordMutationValidationException(ErrorCode.RECORD_MUTATION_WRONG_INPUT_TYPE, recordVariant.getType().getTypeName());
                })
                .collect(Collectors.toList());
    }

}
