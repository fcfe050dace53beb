/*
 * Writes one row per records-related user action to a dedicated log4j category, formatted as CSV
 * by the nested Layout. Each public log method first checks that info logging is on (logUsage
 * excepted), then builds a RecordsUsageAuditData from the current user's UUID, an action label,
 * record type and id, filter text and the client environment. It hands that to logUsage, which
 * turns it into a nine-value list. The header is "Timestamp" followed by the column labels in enum
 * order, which is the same order as that list. Query criteria are rendered recursively to readable
 * text, and client state decides the environment label and site stub; values that do not apply
 * become "N/A".
 */
package com.torneno.record.common;

import com.torneno.common.clientstate.ClientMode;
import com.torneno.common.clientstate.ClientState;
import com.torneno.common.logging.CsvLayout;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.tempo.common.shared.filters.RecordDashboardViewTab;
import com.torneno.type.refs.RecordReferenceRef;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RecordsUsageAuditLogger {

  /**
   * Shared by every method; the isInfoEnabled checks in the entry points skip the user lookup and
   * criteria formatting when this category is not logging at info.
   */
  static final Logger USAGE_LOG = Logger.getLogger("com.appian.audit.records-usage");
  /**
   * Labels written to the Action column.
   */
  public enum RecordsUsageActionLabel {
    VIEW_RECORD_TYPE_LIST("View Record Type List"),
    VIEW_RECORD_LIST("View Record List"),
    VIEW_RECORD_DASHBOARD("View Record Dashboard"),
    VIEW_RELATED_ACTION_LIST("View Related Action List"),
    VIEW_RELATED_NEWS("View Related News"),
    RECORD_LIST_SEARCH("Record List Search"),
    RECORD_FOLLOW("Follow Record"),
    RECORD_UNFOLLOW("Unfollow Record");

    private String label;

    RecordsUsageActionLabel(String label) {
      this.label = label;
    }
    public String getActionLabel() {
      return label;
    }
  }

  public enum RecordsUsageEnvironmentLabel {
    TEMPO("Tempo"),
    SITE("Site");

    private String label;

    RecordsUsageEnvironmentLabel(String label) {
      this.label = label;
    }
    public String getEnvironmentLabel() {
      return label;
    }
  }

  /**
   * Constant order defines column order and must follow the value order built in logUsage; for
   * example VIEW is the sixth data column and receives the dashboard URL stub.
   */
  public enum RecordsUsageColumn {

    USER("User"),
    ACTION("Action"),
    RECORD_TYPE("Record Type Name"),
    RECORD_TYPE_URL("Record Type URL Stub"),
    RECORD_ID("Record Identifier"),
    VIEW("View"),
    FILTERS("Filters"),
    ENVIRONMENT("Environment"),
    SITE_URL_STUB("Site URL Stub");

    private String label;

    RecordsUsageColumn(String label) {
      this.label = label;
    }
    public String getColumnName() {
      return label;
    }
  }

  /**
   * Filled once by the static block below, so index 0 is "Timestamp" and each data column sits one
   * place after its enum ordinal.
   */
  private static final List<String> RECORDS_USAGE_LOG_COLUMN_NAMES = new ArrayList<>();

  static {
    RECORDS_USAGE_LOG_COLUMN_NAMES.add("Timestamp");
    for (RecordsUsageColumn column : RecordsUsageColumn.values()) {
      RECORDS_USAGE_LOG_COLUMN_NAMES.add(column.getColumnName());
    }
  }

  /**
   * Appender layout for this category, giving CsvLayout the header names built above.
   */
  public static class Layout extends CsvLayout {
    public Layout() {
      super(RECORDS_USAGE_LOG_COLUMN_NAMES, true);
    }
  }

  private static final String NOT_AVAILABLE = "N/A";

  /**
   * Does no level check of its own, and the list itself, not a joined string, is passed as the
   * message; null getter values stay as null list elements.
   */
  public static void logUsage(RecordsUsageAuditData auditData) {
    List<String> data = Lists.newArrayList(
      auditData.getUserId(),
      auditData.getAction(),
      auditData.getRecordTypeName(),
      auditData.getRecordTypeUrlStub(),
      auditData.getRecordId(),
      auditData.getDashboard(),
      auditData.getFilters(),
      auditData.getEnvironment(),
      auditData.getSiteUrlStub()
    );

    USAGE_LOG.info(data);
  }

  public static void logViewRecordTypesUsage() {
    if (!USAGE_LOG.isInfoEnabled()) return;

    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          RecordsUsageActionLabel.VIEW_RECORD_TYPE_LIST.getActionLabel(),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          RecordsUsageEnvironmentLabel.TEMPO.getEnvironmentLabel(),
          NOT_AVAILABLE
        )
    );
  }

  public static void logViewDashboardUsage(RecordId<RecordTypeSummary> recordRef, String dashboardUrlStub, ClientState clientState) {
    if (!USAGE_LOG.isInfoEnabled()) return;
    // Logs only when the stub is null or names a dashboard other than record news, whose views are
    // logged by logViewRecordRelatedNewsUsage with its own action; a null stub is logged as null
    // in the View column.
    if ((dashboardUrlStub == null) || !dashboardUrlStub.equals(RecordDashboardViewTab.Tabs.RECORD_NEWS.getDashboardName())) {
      logUsage(
          new RecordsUsageAuditData(
            SpringSecurityContextHelper.getCurrentUserUuid(),
            RecordsUsageActionLabel.VIEW_RECORD_DASHBOARD.getActionLabel(),
              recordRef.getRecordType().getName(),
              recordRef.getRecordType().getUrlStub(),
              String.valueOf((Object) recordRef.getRecordId().getValue()),
            dashboardUrlStub,
             NOT_AVAILABLE,
             getEnvironmentLabelFromState(clientState),
             getSiteUrlFromState(clientState)
           )
       );
    }
  }

  public static void logViewRelatedActionsUsage(RecordId<RecordTypeSummary> recordRef, ClientState clientState) {
    if (!USAGE_LOG.isInfoEnabled()) return;
    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          RecordsUsageActionLabel.VIEW_RELATED_ACTION_LIST.getActionLabel(),
          recordRef.getRecordType().getName(),
          recordRef.getRecordType().getUrlStub(),
          String.valueOf((Object) recordRef.getRecordId().getValue()),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          getEnvironmentLabelFromState(clientState),
          getSiteUrlFromState(clientState)
        )
    );
  }

  public static void logViewRecordListViewUsage(RecordTypeWithFacets recordType, Criteria criteria, ClientState clientState) {
    if (!USAGE_LOG.isInfoEnabled()) return;
    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          RecordsUsageActionLabel.VIEW_RECORD_LIST.getActionLabel(),
          recordType.getName(),
          recordType.getUrlStub(),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          getCriteriaDisplayString(criteria),
          getEnvironmentLabelFromState(clientState),
          getSiteUrlFromState(clientState)
        )
    );
  }

  public static void logSearchRecordListViewUsage(RecordTypeWithFacets recordType, Criteria criteria, String searchTerm, ClientState clientState) {
    if (!USAGE_LOG.isInfoEnabled()) return;
    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          RecordsUsageActionLabel.RECORD_LIST_SEARCH.getActionLabel(),
          recordType.getName(),
          recordType.getUrlStub(),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          "Search=\"" + searchTerm + "\"" + (criteria != null ? " AND " + getCriteriaDisplayString(criteria) : ""),
          getEnvironmentLabelFromState(clientState),
          getSiteUrlFromState(clientState)
        )
    );
  }

  public static void logViewRecordRelatedNewsUsage(List<RecordReferenceRef> relatedRecords) {
    // Nothing is logged for a null or empty list; only the first reference is recorded and the
    // rest are ignored.
    if ((relatedRecords == null) || (relatedRecords.size() <= 0)) return;
    if (!USAGE_LOG.isInfoEnabled()) return;
    RecordReferenceRef recordRef = relatedRecords.get(0);
    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          RecordsUsageActionLabel.VIEW_RELATED_NEWS.getActionLabel(),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          recordRef.getRecordInstanceIdStr(),
          RecordDashboardViewTab.Tabs.RECORD_NEWS.getDashboardName(),
          NOT_AVAILABLE,
          RecordsUsageEnvironmentLabel.TEMPO.getEnvironmentLabel(),
          NOT_AVAILABLE
        )
    );
  }

  public static void logFollowRecord(RecordReferenceRef rref, RecordTypeSummary refType) {
    // A null reference logs nothing; refType is not checked here, and its name and stub are read
    // later.
    if (rref == null) return;
    logFollowStatusChange(rref, refType, RecordsUsageActionLabel.RECORD_FOLLOW.getActionLabel());
  }

  public static void logUnfollowRecord(RecordReferenceRef rref, RecordTypeSummary refType) {
    if (rref == null) return;
    logFollowStatusChange(rref, refType, RecordsUsageActionLabel.RECORD_UNFOLLOW.getActionLabel());
  }

  /**
   * Shared by follow and unfollow, which differ only in the action label; environment is always
   * Tempo and there is no site stub.
   */
  private static void logFollowStatusChange(RecordReferenceRef rref, RecordTypeSummary refType, String actionLabel) {
    if (!USAGE_LOG.isInfoEnabled()) return;
    logUsage(
        new RecordsUsageAuditData(
          SpringSecurityContextHelper.getCurrentUserUuid(),
          actionLabel,
          refType.getName(),
          refType.getUrlStub(),
          rref.getRecordInstanceIdStr(),
          NOT_AVAILABLE,
          NOT_AVAILABLE,
          RecordsUsageEnvironmentLabel.TEMPO.getEnvironmentLabel(),
          NOT_AVAILABLE
        )
    );
  }

  /**
   * Dispatches on the concrete type so nested logical expressions recurse back through here; null
   * yields an empty string and other Criteria types fall back to toString.
   */
  private static String getCriteriaDisplayString(Criteria criteria) {
    if (criteria == null) return "";
    if (criteria instanceof TypedValueFilter) return getTypedValueFilterDisplayString((TypedValueFilter) criteria);
    if (criteria instanceof TypedValueLogicalExpression) return getTypedValueLogicalExpressionDisplayString((TypedValueLogicalExpression) criteria);
    return criteria.toString();
  }

  /**
   * Produces (field symbol 'expr') for value expressions, prefixing "=" when missing, or (field
   * symbol "value") for literal values. For example, field status with expression ri!x gives
   * (status <symbol> '=ri!x').
   */
  private static String getTypedValueFilterDisplayString(TypedValueFilter filter) {
    StringBuilder sb = new StringBuilder();
    sb.append("(").append(filter.getField());
    // A null operator appends the text "null" in place of a symbol.
    sb.append(" ").append(filter.getOperator() == null ? null : filter.getOperator().getSymbol());
    if (filter.getOperator() == FilterOperator.IS_NULL || filter.getOperator() == FilterOperator.NOT_NULL) {
      // No value to display
    } else {
      sb.append(" ");
      // A value expression wins over a literal value; if neither is present the output ends with a
      // space before ")".
      if (!Strings.isNullOrEmpty(filter.getValueExpression())) {
        sb.append("'");
        if (!filter.getValueExpression().startsWith("=")) {
          sb.append("=");
        }
        sb.append(filter.getValueExpression());
        sb.append("'");
      } else if (filter.getValue() != null) {
        sb.append("\"").append((Object) filter.getValue().getValue()).append("\"");
      }
    }
    sb.append(")");
    return sb.toString();
  }

  private static String getTypedValueLogicalExpressionDisplayString(TypedValueLogicalExpression expression) {
    StringBuilder sb = new StringBuilder();
    // NOT prints its operator's toString directly followed by its conditions joined with AND; for
    // two conditions A and B the result reads NOT(A AND B).
    if (expression.getOperator() == LogicalOperator.NOT) {
      sb.append(LogicalOperator.NOT);
      appendTypedValueLogicalExpressionConditions(sb, expression.getConditions(), LogicalOperator.AND);

    } else {
      appendTypedValueLogicalExpressionConditions(sb, expression.getConditions(), expression.getOperator());
    }
    return sb.toString();

  }

  /**
   * Conditions must be non-empty, since next() on an empty iterator throws NoSuchElementException.
   * Parentheses wrap only two or more conditions, so a single filter under NOT prints as NOT
   * followed by the filter's own parentheses.
   */
  private static void appendTypedValueLogicalExpressionConditions(StringBuilder sb, List<Criteria> conditions, LogicalOperator op) {
    if (conditions.size() > 1) {
      sb.append("(");
    }
    Iterator<Criteria> criterias = conditions.iterator();
    sb.append(getCriteriaDisplayString(criterias.next()));
    while (criterias.hasNext()) {
      sb.append(" ").
        append(op)
        .append(" ");
      sb.append(getCriteriaDisplayString(criterias.next()));
    }

    if (conditions.size() > 1) {
      sb.append(")");
    }
  }

  /**
   * Only Sites mode carries a site stub; a null state, another mode, or a null or empty stub all
   * give "N/A".
   */
  private static String getSiteUrlFromState(ClientState clientState) {
    if ((clientState == null) || !ClientMode.SITES.equals(clientState.getClientMode())) {
      return NOT_AVAILABLE;
    }
    String siteUrl = clientState.getClientMetadata(ClientState.ClientMetadataField.SITE_URL_STUB);
    return Strings.isNullOrEmpty(siteUrl) ? NOT_AVAILABLE : siteUrl;
  }

  /**
   * Maps Sites mode to "Site" and Tempo mode to "Tempo"; a null state or any other mode yields
   * "N/A".
   */
  private static String getEnvironmentLabelFromState(ClientState clientState) {
    if ((clientState != null) && ClientMode.SITES.equals(clientState.getClientMode())) return RecordsUsageEnvironmentLabel.SITE.getEnvironmentLabel();
    if ((clientState != null) && ClientMode.TEMPO.equals(clientState.getClientMode())) return RecordsUsageEnvironmentLabel.TEMPO.getEnvironmentLabel();
    return NOT_AVAILABLE;
  }
}
