package com.torneno.record.recordlevelsecurity;

import java.util.Collection;
import java.util.Map;

/**
 * A wrapper object which loads external dependencies needed for the RLS subsystem.
 */
public interface RlsExternalDependencies {
    /**
     * Resolves many group uuids to their group ids in one call.
     */
    Collection<Long> getGroupIdsForGroups(Collection<String> groupUuids);
    RlsConstant getConstantForUuid(String constantUuid);
    Map<String, RlsConstant> getConstantUuidToConstantsMap();
}
