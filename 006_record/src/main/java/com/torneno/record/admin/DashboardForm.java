/*
 * Struts form bean that carries one dashboard's fields between the admin pages and the dashboard
 * actions. It also holds the record type id, the current dashboard count and a move direction.
 * Static helpers look up a dashboard by id in a record type's detail view configs, returning
 * either the object itself or its list index.
 */
package com.torneno.record.admin;

import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeTemplate;

import org.apache.struts.action.ActionForm;

/**
 * Form for use in handling record dashboards.
 *
 */
public class DashboardForm extends ActionForm {

  private Long id;
  private Long recordTypeId;
  private String nameExpr;
  private String uiExpr;
  private String visibilityExpr;
  private String urlStub;
  /**
   * Filled in by CreateDashboard.prepareForm from the record type's current number of dashboards.
   */
  public int dashboardCount;

  // maximum number of dashboards for a record type
  private static Integer maxCustomDashboardCount = 20;

  // direction in which the dashboard is to be moved in the list
  private long direction;

  /**
   * Returns the first dashboard whose id matches, or null when none does.
   */
  static DetailViewCfg getDashboard(RecordTypeTemplate recordTypeTemplate, long dashboardId) {
    for (DetailViewCfg dashboard : recordTypeTemplate.getDetailViewCfgs()) {
      if (dashboard.getId().equals(dashboardId)) {
        return dashboard;
      }
    }
    return null;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(Long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  public String getNameExpr() {
    return nameExpr;
  }

  public void setNameExpr(String nameExpr) {
    this.nameExpr = nameExpr;
  }

  public String getUiExpr() {
    return uiExpr;
  }

  public void setUiExpr(String uiExpr) {
    this.uiExpr = uiExpr;
  }

  public String getVisibilityExpr() {
    return visibilityExpr;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }

  public String getUrlStub() {
    return urlStub;
  }

  public void setUrlStub(String urlStub) {
    this.urlStub = urlStub;
  }

  public int getDashboardCount() {
    return dashboardCount;
  }

  public void setDashboardCount(int dashboardCount) {
    this.dashboardCount = dashboardCount;
  }

  public static Integer getCustomMaxDashboardCount() {
    return maxCustomDashboardCount;
  }

  public boolean isAllowMoreDashboards() {
    // Compares the count minus one against the limit. With the limit of 20, a count of 20 gives 19
    // < 20 and allows more, while 21 gives 20 < 20 and does not.
    return getDashboardCount() - 1 < getCustomMaxDashboardCount();
  }

  public static int getDashboardIndex(RecordTypeTemplate recordTypeTemplate, long dashboardId) {
    for (int i = 0; i < recordTypeTemplate.getDetailViewCfgs().size(); i++) {
      DetailViewCfg dashboard = recordTypeTemplate.getDetailViewCfgs().get(i);
      if (dashboard.getId().equals(dashboardId)) {
        return i;
      }
    }
    // Unlike getDashboard, this reports a missing id by throwing instead of returning a sentinel
    // value.
    throw new IllegalStateException("Record Dashboard Not Found.");
  }

  public long getDirection() {
    return direction;
  }

  public void setDirection(long direction) {
    this.direction = direction;
  }
}
