/*
 * Holds the nine text values of one records-usage audit row, each set once in the constructor and
 * read back through getters, with toString giving a bracketed name=value listing for debugging.
 */
package com.torneno.record.common;

public class RecordsUsageAuditData {

    private final String userId;
    private final String action;
    private final String recordTypeName;
    private final String recordTypeUrlStub;
    private final String recordId;
    /**
     * Written under the "View" column of the usage log; callers put a dashboard URL stub or "N/A"
     * here.
     */
    private final String dashboard;
    private final String filters;
    private final String environment;
    private final String siteUrlStub;

    /**
     * The argument order matches the column order the usage logger writes, so swapping two
     * arguments puts a value under the wrong header; values, including null, are stored as given
     * with no checks.
     */
    public RecordsUsageAuditData(String userId, String action, String recordTypeName, String recordTypeUrlStub, String recordId, String dashboard, String filters, String environment, String siteUrlStub) {
        this.userId = userId;
        this.action = action;
        this.recordTypeName = recordTypeName;
        this.recordTypeUrlStub = recordTypeUrlStub;
        this.recordId = recordId;
        this.dashboard = dashboard;
        this.filters = filters;
        this.environment = environment;
        this.siteUrlStub = siteUrlStub;
    }

    public String getUserId() {
      return userId;
    }
    public String getAction() {
      return action;
    }
    public String getRecordTypeName() {
      return recordTypeName;
    }
    public String getRecordTypeUrlStub() {
      return recordTypeUrlStub;
    }
    public String getDashboard() {
      return dashboard;
    }
    public String getFilters() {
      return filters;
    }
    public String getRecordId() {
      return recordId;
    }
    public String getEnvironment() {
      return environment;
    }
    public String getSiteUrlStub() {
      return siteUrlStub;
    }

    @Override
    public String toString() {
      // Fields appear in constructor order, which differs from the getter order (recordId comes
      // right after recordTypeUrlStub).
      return "RecordsUsageAuditData [userId=" + userId + ", action=" + action + ", recordTypeName=" + recordTypeName + ", recordTypeUrlStub=" + recordTypeUrlStub + ", recordId=" + recordId + ", dashboard=" + dashboard + ", filters=" + filters + ", environment=" + environment
          + ", siteUrlStub=" + siteUrlStub + "]";
    }
}
