/*
 * Converts one row-level security rule into a Query.Filter for a record type.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

public interface RecordSecurityConfigConverter {

    /**
     * externalDependencies supplies group IDs and constants by UUID; recordTypeRetriever resolves
     * replicated record types.
     */
    Query.Filter convert(
        RecordRowLevelSecurityRule rule,
        SupportsReadOnlyReplicatedRecordType recordType,
        RlsExternalDependencies externalDependencies,
        SupportsReplicatedRecordTypeResolver recordTypeRetriever);
}
