package com.torneno.record.recordlevelsecurity;

import com.torneno.record.recordlevelsecurity.service.GuidedUiSecurityCalculator;
import com.torneno.record.ui.HasRecordUiSecurity;

import java.util.List;

/**
 * Passing a list whose elements have mixed apparent record types breaks the list overload's
 * precondition.
 */
public interface GuidedUiSecurityCalculatorFactory {

    /**
     * Constructs an apparent record type aware instance of {@link GuidedUiSecurityCalculator} with
     * {@link HasRecordUiSecurity} as the subject
     */
    GuidedUiSecurityCalculator getCalculator(HasRecordUiSecurity subject);

    /**
     * Constructs an apparent record type aware instance of {@link GuidedUiSecurityCalculator} with
     * {@code List<? extends HasRecordUiSecurity>} with all elements having the same apparent record type as the subjects
     */
    <T extends HasRecordUiSecurity> GuidedUiSecurityCalculator getCalculator(List<T> subjects);
}
