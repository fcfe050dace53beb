/*
 * Decides whether two lists of record-level security configs are equivalent by comparing them
 * position by position on five properties. The same reference, including both null, is equivalent;
 * one null list or differing sizes is not.
 */
package com.torneno.record.service;

import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.recordlevelsecurity.service.RecordLevelSecurityComparator;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class RecordLevelSecurityComparatorImpl implements RecordLevelSecurityComparator {

        public boolean areRecordLevelSecurityConfigsEquivalent(ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsOne,
            ImmutableList<ReadOnlyRecordLevelSecurity> recordLevelSecurityCfgsTwo) {
        if (recordLevelSecurityCfgsOne == recordLevelSecurityCfgsTwo) {
            return true;
        }

        if (recordLevelSecurityCfgsOne == null || recordLevelSecurityCfgsTwo == null) {
            return false;
        }

        if (recordLevelSecurityCfgsOne.size() != recordLevelSecurityCfgsTwo.size()) {
            return false;
        }

        // One builder accumulates over all pairs; once any property differs, the result stays
        // false.
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        for (int i = 0; i < recordLevelSecurityCfgsOne.size(); i++) {
            ReadOnlyRecordLevelSecurity cfg1 = recordLevelSecurityCfgsOne.get(i);
            ReadOnlyRecordLevelSecurity cfg2 = recordLevelSecurityCfgsTwo.get(i);

            // Order matters: the same configs in another order compare as different, since pairs
            // are matched by index.
            equalsBuilder.append(cfg1.getUuid(), cfg2.getUuid())
                .append(cfg1.getDataFilter(), cfg2.getDataFilter())
                .append(cfg1.getMembershipFilter(), cfg2.getMembershipFilter())
                .append(cfg1.getIsActive(), cfg2.getIsActive())
                .append(cfg1.getOrderIdx(), cfg2.getOrderIdx());
        }

        return equalsBuilder.isEquals();
    }
}
