/*
 * Computes Boolean UI security results keyed by String for a record type's UI components, for one
 * user or for several at once.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.ui.HasRecordUiSecurity;

import java.util.Collection;
import java.util.Map;

public interface GuidedUiSecurityCalculator {
    /**
     * Reports whether a given component's security type is handled.
     */
    boolean isSecurityTypeSupported(HasRecordUiSecurity uiComponent);
    Map<String, Boolean> calculate(
            SupportsReadOnlyReplicatedRecordType recordType,
            Collection<? extends HasRecordUiSecurity> uiComponents,
            PortableTypedValue asUserId);

    /**
     * Takes several user ids yet still returns a single flat map.
     */
    Map<String, Boolean> bulkCalculate(SupportsReadOnlyReplicatedRecordType recordType, Collection<? extends HasRecordUiSecurity> uiComponents, Collection<PortableTypedValue> asUserIds);
}
