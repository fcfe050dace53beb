/*
 * Builds a record-level security config whose convert() yields Criteria, from the record type, its
 * external dependencies, a generated CDT and a record type resolver.
 */
package com.torneno.record.recordlevelsecurity;

import com.torneno.common.query.Criteria;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.recordlevelsecurity.config.RecordSecurityConfigType;
import com.torneno.type.cdt.GeneratedCdt;

import java.util.List;

/**
 * The default validate() returns the same config, so get(...).validate().convert() chains.
 */
public interface RecordSecurityConfigFactory {

    /**
     * Get the {@code Criteria} config representing the record level security
     */
    RecordSecurityConfigType<Criteria> get(
        List<Class> dependencyActionTypes,
        SupportsReadOnlyReplicatedRecordType recordType,
        RlsExternalDependencies externalDependencies,
        GeneratedCdt cdt,
        SupportsReplicatedRecordTypeResolver recordTypeRetriever);
}
