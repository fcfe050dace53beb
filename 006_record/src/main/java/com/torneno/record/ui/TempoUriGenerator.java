package com.torneno.record.ui;

import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.security.external.ExternalSystemKey;
import com.torneno.uicontainer.UiContainer;

/**
 * Builds Tempo links for records, content, actions, external systems and reports. Methods
 * documented as returning a relative URI leave off the site base URI. Those returning an href
 * (record type list view, action, report) are already prefixed with it, so adding the base again
 * would double it.
 */
public interface TempoUriGenerator {
  /**
   * Returns the relative URI for the detail view of the record, specified by recordType and recordId
   * and the dashboard specified by {@code dashboardUrlStub}
   */
  public String getRecordDetailViewHref(RecordTypeSummary recordType, String recordId, String dashboardUrlStub);
  /**
   * Returns the href of the list view for the record type, prefixed with the base URI
   */
  public String getRecordTypeHref(RecordTypeSummary recordType);
  /**
   * Returns the relative URI for the content file with the given id and version, using the opaque content id
   */
  public String generateContentUri(Long contentId, Integer version);
  /**
   * Returns the relative URI for the detail view of the record, specified by recordType and recordId
   * and the dashboard specified by {@code dashboardUrlStub}
   */
  public String getRecordDetailUrl(RecordTypeSummary recordType, String recordId, String dashboardUrlStub);
  /**
   * Returns relative URI for the external system detail page of the specified external system key
   */
  public String getExternalSystemDetailUri(ExternalSystemKey externalSystemKey);
  /**
   * Returns the relative URI for the action specified by appId and actionUuid, using the opaque action id
   */
  public String generateActionUri(Long appId, String actionUuid);
  /**
   * Returns the href for the summary view of the user record
   * @param userRecordIdentifier The id of the user record we need the link for
   */
  public String getUserRecordHref(String userRecordIdentifier);

  /**
   * Returns the href for the action, prefixed with the base URI
   */
  public String getActionHref(Long appId, String actionUuid);

  /**
   * Returns the appian href for the Report item
   * @param report The UiContainer object representing the report
   */
  public String getReportHref(UiContainer report);
}
