/*
 * Turns record, content, action, external system, report and user record identifiers into Tempo
 * URIs. Most methods first make the raw id opaque through the injected OpaqueUrlBuilder and then
 * format it with TempoUris. The href methods for record types, reports and actions prefix the
 * result with the configured base URI and "/". The user record type summary is loaded once and
 * kept in a field for later calls.
 */
package com.torneno.record.ui;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.external.ExternalSystemKey;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.tempo.common.TempoUris;
import com.torneno.tempo.common.shared.filters.RecordDashboardViewTab;
import com.torneno.uicontainer.UiContainer;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class TempoUriGeneratorImpl implements TempoUriGenerator {

  @Inject
  private OpaqueUrlBuilder urlBuilder;

  @Inject
  private RecordTypeService recordTypeService;

  /**
   * Null until getUserRecord first loads it successfully; after that, it is reused for every call.
   */
  private RecordTypeSummary userRecord;

  /**
   * Requires a non-null record type and stub and a non-empty record id; the stub may be empty. A
   * failure to make the id opaque becomes an IllegalStateException without the original cause.
   */
  @Override
  public String getRecordDetailViewHref(RecordTypeSummary recordType, String recordId,
          String dashboardUrlStub) {
    Preconditions.checkNotNull(recordType, "Parameter recordType should not be null.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(recordId),
            "Precondition failure: Strings.isNullOrEmpty(recordId) was false.");
    Preconditions.checkNotNull(dashboardUrlStub, "Parameter dashboardUrlStub should not be null.");

    String opaqueRecordId;
    try {
      opaqueRecordId = urlBuilder.makeRecordUrlOpaque(recordType, recordId);
    } catch (Exception e) {
      throw new IllegalStateException("Could not make record id opaque");
    }

    return TempoUris.recordDetailView(recordType.getUrlStub(), opaqueRecordId, dashboardUrlStub);
  }

  @Override
  public String getRecordTypeHref(RecordTypeSummary recordType) {
    Preconditions.checkNotNull(recordType, "Parameter recordType should not be null.");

    SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    String relativeUri = TempoUris.recordTypeListView(recordType.getUrlStub());
    // Joins the base URI and the relative list view URI with exactly one "/".
    return config.getBaseUri() + "/" + relativeUri;
  }

  @Override
  public String getReportHref(UiContainer report) {
    Preconditions.checkNotNull(report, "Parameter report should not be null.");

    SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
    String relativeUri = TempoUris.reportDetailUrl(report.getUrlStub());
    return config.getBaseUri() + "/" + relativeUri;
  }

  /**
   * Same checks and opaque id as getRecordDetailViewHref, but built with TempoUris.recordDetailUrl
   * and prefixed with "tempo/".
   */
  @Override
  public String getRecordDetailUrl(RecordTypeSummary recordType, String recordId,
          String dashboardUrlStub) {
    Preconditions.checkNotNull(recordType, "Parameter recordType should not be null.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(recordId),
            "Precondition failure: Strings.isNullOrEmpty(recordId) was false.");
    Preconditions.checkNotNull(dashboardUrlStub, "Parameter dashboardUrlStub should not be null.");

    String opaqueRecordId;
    try {
      opaqueRecordId = urlBuilder.makeRecordUrlOpaque(recordType, recordId);
    } catch (Exception e) {
      throw new IllegalStateException("Could not make record id opaque");
    }

    return "tempo/" + TempoUris.recordDetailUrl(recordType.getUrlStub(), opaqueRecordId, dashboardUrlStub);
  }

  /**
   * Any failure to make the content id opaque is rethrown wrapped in an UndeclaredException.
   */
  @Override
  public String generateContentUri(Long contentId, Integer version) {
    String opaqueUrl = null;
    try {
      opaqueUrl = urlBuilder.makeContentIdOpaque(contentId, version);
    } catch (Exception e) {
      throw new UndeclaredException(e);
    }

    return TempoUris.contentFile(opaqueUrl);
  }

  @Override
  public String getExternalSystemDetailUri(final ExternalSystemKey externalSystemKey) {
    String opaqueSystemKey = null;
    opaqueSystemKey = urlBuilder.makeExternalSystemKeyOpaque(externalSystemKey.getKey());
    return TempoUris.externalSystemDetailUri(opaqueSystemKey);
  }

  @Override
  public String generateActionUri(Long appId, String actionUuid) {
    String opaqueId = null;
    try {
      opaqueId = urlBuilder.makeActionUuidOpaque(appId, actionUuid);
    } catch (Exception e) {
      throw new UndeclaredException(e);
    }

    return TempoUris.action(opaqueId);
  }

  /**
   * Builds on generateActionUri, so it fails in the same way, then adds the base URI prefix.
   */
  @Override
  public String getActionHref(Long appId, String actionUuid){
    String actionUri = generateActionUri(appId, actionUuid);
    SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);

    return config.getBaseUri() + "/" + actionUri;
  }

  /**
   * Looks up the user record type by its fixed key in the summary view. If the lookup throws, the
   * field stays null and the next call tries again.
   */
  private RecordTypeSummary getUserRecord() throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (userRecord == null) {
      userRecord = recordTypeService.get("SYSTEM_RECORD_TYPE_USER", RecordTypeDao.View.Summary);
    }

    return userRecord;
  }

  /**
   * Any failure in the lookup or in making the id opaque becomes a RuntimeException whose message
   * includes the identifier. The link points to the summary dashboard of the record feed.
   */
  @Override
  public String getUserRecordHref(String userRecordIdentifier) {
    try {
      RecordTypeSummary userRecordSummary = getUserRecord();
      String opaqueId = urlBuilder.makeRecordUrlOpaque(userRecordSummary, userRecordIdentifier);
      String userLink = TempoUris.recordFeed(
              userRecordSummary.getUrlStub(), opaqueId, RecordDashboardViewTab.Tabs.SUMMARY.getDashboardName());

      return userLink;
    } catch (Exception e) {
      throw new RuntimeException("Could not retrieve user record for user UUID: " + userRecordIdentifier + "! Exception: " + e);
    }
  }

}
