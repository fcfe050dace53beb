/*
 * Maps record data sync error codes for source schema problems onto the matching record mutation
 * error codes, using a fixed lookup table reached only through a static method.
 */
package com.torneno.record.service.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RecordMutationSchemaMismatchTranslator {

    /**
     * Wrapped as unmodifiable so the four pairs cannot change after the class loads.
     */
    private static final Map<ErrorCode, ErrorCode> translations = Collections.unmodifiableMap(new HashMap<ErrorCode, ErrorCode>() {{
        put(ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_NOT_FOUND, ErrorCode.RECORD_MUTATION_SOURCE_COLUMN_NOT_FOUND);
        put(ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_TYPE_MISMATCH, ErrorCode.RECORD_MUTATION_SOURCE_COLUMN_TYPE_MISMATCH);
        put(ErrorCode.RECORD_DATA_SYNC_SOURCE_PRIMARY_KEY_MISMATCH, ErrorCode.RECORD_MUTATION_SOURCE_PRIMARY_KEY_MISMATCH);
        put(ErrorCode.RECORD_DATA_SYNC_SOURCE_UNIQUE_CONSTRAINT_MISMATCH, ErrorCode.RECORD_MUTATION_UNIQUENESS_CONSTRAINT_MISMATCH);
    }});

    private RecordMutationSchemaMismatchTranslator(){}

    /**
     * Any code outside the four keys, null included, yields null, so callers must handle a missing
     * translation.
     */
    public static ErrorCode translateSchemaMismatchException(ErrorCode errorCode) {
            return translations.get(errorCode);
    }
}
