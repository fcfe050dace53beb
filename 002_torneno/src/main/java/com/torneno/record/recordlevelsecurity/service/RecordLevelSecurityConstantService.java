/*
 * Looks up constants by uuid into a uuid-keyed map, and writes such a map to the ADS lookup table,
 * reporting the outcome as a boolean.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.recordlevelsecurity.RlsConstant;

import java.util.Collection;
import java.util.Map;

/**
 * Service layer for record level security generated constants.
 */
public interface RecordLevelSecurityConstantService {
    Map<String, RlsConstant> getUuidToRlsConstantMap(Collection<String> uuidsWithTheSameRecordTypeUuidsAndVersion);

    boolean writeConstantsToAdsLookupTable(Map<String, RlsConstant> uuidToGeneratedContstant);
}
