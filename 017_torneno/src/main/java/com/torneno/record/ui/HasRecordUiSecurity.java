/*
 * Gives a record UI component the uuid that security results are keyed by.
 */
package com.torneno.record.ui;

/**
 * A record UI component (such as a record view) whose visibility record-level UI security decides.
 * Security calculators key their results by the component's uuid.
 */
public interface HasRecordUiSecurity {
  String getUuid();
}
