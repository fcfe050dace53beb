package com.torneno.record.recordlevelsecurity.service;

import java.util.Collection;
import java.util.Map;

/**
 * Resolver for groups referenced by Record Level Security. For every group UUID, this interface provides the corresponding national ID.
 */
public interface RecordLevelSecurityGroupResolver {
    /**
     * Keys are group UUIDs from the input; values are their Long ids.
     */
    Map<String, Long> resolveGroupIds(Collection<String> groupUuids);
}
