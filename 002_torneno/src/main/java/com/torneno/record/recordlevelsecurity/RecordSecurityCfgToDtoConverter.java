/*
 * Turns read-only record security settings into designer DTOs of type
 * DesignerDtoRecordRowLevelSecurityCfg.
 */
package com.torneno.record.recordlevelsecurity;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.recordlevelsecurity.ReadOnlyRecordTypeBaseSecurity;
import com.torneno.type.cdt.DesignerDtoRecordRowLevelSecurityCfg;

import java.util.List;

public interface RecordSecurityCfgToDtoConverter {
    /**
     * Batch form for several record-level security settings.
     */
    List<DesignerDtoRecordRowLevelSecurityCfg> convert(List<ReadOnlyRecordLevelSecurity> recordSecurities);

    /**
     * Record-type base security maps to a single DTO too.
     */
    DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordTypeBaseSecurity recordTypeBaseSecurity);

    DesignerDtoRecordRowLevelSecurityCfg convert(ReadOnlyRecordLevelSecurity recordLevelSecurity);
}
