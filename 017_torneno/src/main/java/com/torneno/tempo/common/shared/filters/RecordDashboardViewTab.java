/*
 * Maps dashboard url stubs to the built-in tabs and treats any other stub as a custom dashboard.
 */
package com.torneno.tempo.common.shared.filters;

/** The tabs of a record's view: its dashboards, by the url stub that names each. */
public final class RecordDashboardViewTab {
  private RecordDashboardViewTab() {
  }

  public enum Tabs {
    /**
     * CUSTOM has no name, so the lookup skips it and reaches it only as the fallback.
     */
    SUMMARY("summary"), RECORD_NEWS("news"), RELATED_ACTIONS("actions"), CUSTOM(null);

    private final String dashboardName;

    Tabs(String dashboardName) {
      this.dashboardName = dashboardName;
    }

    public String getDashboardName() {
      return dashboardName;
    }

    /** The built-in tab with that name; any other name is a custom dashboard. */
    public static Tabs fromDashboardName(String name) {
      for (Tabs tab : values()) {
        // The match is exact and case-sensitive, so "Summary" or a null name gives CUSTOM.
        if (tab.dashboardName != null && tab.dashboardName.equals(name)) {
          return tab;
        }
      }
      return CUSTOM;
    }

    public boolean isSummaryOrCustomDashboard() {
      return this == SUMMARY || this == CUSTOM;
    }
  }
}
