/*
 * Holds the record type and dashboard that a UI evaluation displayed, so the UI performance log
 * can report them. All three fields stay null until notifyRecordDashboard is called, and each
 * later call replaces all three.
 */
package com.torneno.common.monitoring;

/** What a UI evaluation shows, reported to the UI performance log: here, the record dashboard. */
public class SailXrayLoggingData {
  private String recordTypeUrlStub;
  private String recordTypeId;
  private String dashboardUrlStub;

  public void notifyRecordDashboard(String recordTypeUrlStub, String recordTypeId, String dashboardUrlStub) {
    this.recordTypeUrlStub = recordTypeUrlStub;
    this.recordTypeId = recordTypeId;
    this.dashboardUrlStub = dashboardUrlStub;
  }

  public String getRecordTypeUrlStub() {
    return recordTypeUrlStub;
  }

  public String getRecordTypeId() {
    return recordTypeId;
  }

  public String getDashboardUrlStub() {
    return dashboardUrlStub;
  }
}
