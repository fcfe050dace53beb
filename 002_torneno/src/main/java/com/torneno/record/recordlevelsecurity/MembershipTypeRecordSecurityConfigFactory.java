/*
 * Builds a record-level security config whose convert() yields a Query.Filter, from the record
 * type, its external dependencies, a generated CDT, a record type resolver and a membership
 * builder.
 */
package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.record.recordlevelsecurity.service.RecordSecurityMembershipBuilder;
import com.torneno.type.cdt.GeneratedCdt;

import java.util.List;

/**
 * Counterpart of RecordSecurityConfigFactory that targets Query.Filter instead of Criteria and
 * adds a membership builder.
 */
public interface MembershipTypeRecordSecurityConfigFactory {

    /**
     * Get the {@code Query.Filter} config representing the record level security
     */
    RecordSecurityConfigType<Query.Filter> get(
        List<Class> dependencyActionTypes,
        SupportsReadOnlyReplicatedRecordType recordType,
        RlsExternalDependencies externalDependencies,
        GeneratedCdt cdt,
        SupportsReplicatedRecordTypeResolver recordTypeRetriever,
        RecordSecurityMembershipBuilder membershipBuilder);
}
