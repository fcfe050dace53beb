package com.torneno.record.configuration;

/**
 * Provides a convenient way to access feature-toggled information about record types.
 *<p>
 * In this case we are checking to see if the handle concurrent load feature is enabled.
 *<p/>
 */
public interface RecordsFeatureToggle {
  /**
   * Reports whether the concurrent load and Ryow handling toggle is on.
   */
  boolean isHandleConcurrentLoadAndRyowEnabled();
}
