/*
 * Narrows GuidedUiSecurityCalculator to a distinct type without adding methods.
 */
package com.torneno.record.recordlevelsecurity.service;

public interface DetailViewCfgSecurityCalculator extends GuidedUiSecurityCalculator {
}
