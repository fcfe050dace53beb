/*
 * Builds relative paths from url stubs and opaque ids by plain string concatenation. Nothing is
 * encoded or checked, so a null argument appears as "null" in the path. Some paths start with
 * "tempo/" and some do not. The record helpers build on each other: the header is the body URL
 * plus "/header", and the feed is the detail view under "tempo/".
 */
package com.torneno.tempo.common;

/** Relative URIs of the Tempo interface's pages and resources. */
public final class TempoUris {
  private TempoUris() {
  }

  public static String recordTypeListView(String recordTypeUrlStub) {
    // For example, "cases" gives "records/type/cases/view/all".
    return "records/type/" + recordTypeUrlStub + "/view/all";
  }

  public static String recordDetailView(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub) {
    return "records/type/" + recordTypeUrlStub + "/item/" + opaqueRecordId + "/view/" + dashboardUrlStub;
  }

  /** The detail page's path inside the interface, without its "tempo/" root. */
  public static String recordDetailUrl(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub) {
    return recordDetailView(recordTypeUrlStub, opaqueRecordId, dashboardUrlStub);
  }

  public static String recordBodyUrl(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub) {
    // The body URL is the detail view's path under the REST prefix. For example, ("cases", "abc",
    // "summary") gives "rest/a/records/type/cases/item/abc/view/summary".
    return "rest/a/records/type/" + recordTypeUrlStub + "/item/" + opaqueRecordId + "/view/" + dashboardUrlStub;
  }

  public static String recordHeader(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub) {
    return recordBodyUrl(recordTypeUrlStub, opaqueRecordId, dashboardUrlStub) + "/header";
  }

  public static String recordFeed(String recordTypeUrlStub, String opaqueRecordId, String dashboardUrlStub) {
    return "tempo/" + recordDetailView(recordTypeUrlStub, opaqueRecordId, dashboardUrlStub);
  }

  public static String reportDetailUrl(String reportUrlStub) {
    return "tempo/reports/view/" + reportUrlStub;
  }

  public static String contentFile(String opaqueContentId) {
    return "doc/" + opaqueContentId;
  }

  public static String externalSystemDetailUri(String opaqueSystemKey) {
    return "tempo/external/" + opaqueSystemKey;
  }

  public static String action(String opaqueActionId) {
    return "tempo/actions/item/" + opaqueActionId;
  }
}
