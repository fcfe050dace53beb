/*
 * A read-only view of a record source's refresh schedule: whether it is active, and its JSON
 * value.
 */
package com.torneno.record.sources.schedule;

/**
 * A record source's refresh schedule: whether it is on, and its schedule as JSON text (see
 * {@code DailySchedule}).
 */
public interface ReadOnlyRecordSourceRefreshSchedule {
  boolean isActivated();

  /**
   * The text that DailySchedule.fromJson reads.
   */
  String getValue();
}
