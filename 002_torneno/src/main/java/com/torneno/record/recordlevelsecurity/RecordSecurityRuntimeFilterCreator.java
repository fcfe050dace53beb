package com.torneno.record.recordlevelsecurity;

import com.appian.data.client.Query;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.type.cdt.RecordRowLevelSecurityRule;

import java.util.List;

/**
 * Builds runtime filters either from the record type alone or from explicit rules evaluated as the
 * administrator group.
 */
public interface RecordSecurityRuntimeFilterCreator {

    /**
     * This method returns the runtime record type call filters to be applied.
     * <br>
     * Layer: Runtime
     *
     * @param recordType Record type object that contains the work to perform the operation.
     * @return AppianQuery Filter
     */
    Query.Filter getRuntimeSecurityFilters(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * This method applies the passed rules to generate filters as the admin group.
     * <br>
     * Layer: Runtime
     *
     * @param recordRowLevelSecurityRules List of rules to process
     * @param recordType Record type object that contains the work to perform the operation.
     * @param externalDependencies represents the external groups and constants
     * @return Query Filter
     */
    Query.Filter convertFiltersAsAdministrator(List<RecordRowLevelSecurityRule> recordRowLevelSecurityRules, SupportsReadOnlyReplicatedRecordType recordType,
        RlsExternalDependencies externalDependencies);
}
