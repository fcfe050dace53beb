/*
 * Produces display names for record sources in filters and record type views, and parses filter
 * strings into source UUID lists. For RDBMS tables the name comes from a connected system's
 * display name when one applies. Otherwise it is the segment after "/" in the data source key
 * parsed from the source URN. Other source types use the icon's localized display name, with the
 * locale taken from the current service context.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolves user-friendly names for data sources.
 */
public class RecordSourceNameProviderImpl implements RecordSourceNameProvider {

  private static final String JDBC_DELIMITER = "/";
  /**
   * This pattern also absorbs whitespace around each ";", so " a ; b " yields "a" and "b" once
   * trimmed.
   */
  private static final String SOURCE_UUID_DELIMITER = "\\s*;\\s*";

  private final SourceTableUrnParser sourceTableUrnParser;
  private final ServiceContextProvider serviceContextProvider;
  private final ConnectedSystemIconService connectedSystemIconService;

  public RecordSourceNameProviderImpl(final SourceTableUrnParser sourceTableUrnParser,
                                      final ServiceContextProvider serviceContextProvider,
                                      final ConnectedSystemIconService connectedSystemIconService) {
    this.sourceTableUrnParser = sourceTableUrnParser;
    this.serviceContextProvider = serviceContextProvider;
    this.connectedSystemIconService = connectedSystemIconService;
  }

  @Override
  public String getSourceNameForFilterChoice(
          final RecordSourceType sourceType,
          final String sourceUuid,
          final SourceIcon sourceIcon) {

    switch (sourceType){
      case RDBMS_TABLE:
        // A connected-system icon already carries the right display name, so parsing the source
        // URN is skipped in that case.
        if (sourceIcon instanceof ConnectedSystemDatabaseIcon) {
          return sourceIcon.getDisplayName(serviceContextProvider.get().getLocale());
        }
        SourceTableUrn parsedRdbmsSource = sourceTableUrnParser.parse(sourceType, sourceUuid);
        // The source system key is reduced to its data source name. For example, "jdbc/Sales"
        // gives "Sales".
        return getDatasourceName(parsedRdbmsSource.getSourceSystemKey());

      default:
        return sourceIcon.getDisplayName(serviceContextProvider.get().getLocale());
    }
  }

  /**
   * This variant works from a provider instead of an icon. For RDBMS tables it fetches the icon
   * only when it needs a fallback name. Icons are always requested with source-specific icons
   * enabled.
   */
  public String getSourceNameForFilterChoice(final RecordSourceType sourceType,
                                             final String sourceUuid,
                                             final RecordSourceIconProvider iconProvider) {

    switch (sourceType) {
      case RDBMS_TABLE:
        SourceTableUrn parsedRdbmsSource = sourceTableUrnParser.parse(sourceType, sourceUuid);
        String sourceSystemKey = parsedRdbmsSource.getSourceSystemKey();
        if (iconProvider instanceof ConnectedSystemDatabaseIconProvider) {
          // The name is looked up by the source system key parsed from the URN. A null result
          // falls through to the icon-based overload.
          String displayName = connectedSystemIconService.getConnectedSystemDisplayName(sourceSystemKey);
          return displayName != null ?
                  displayName :
                  // If the display name isn't found fall back to using whatever name is in the icon.
                  getSourceNameForFilterChoice(sourceType, sourceUuid, iconProvider.get(sourceUuid, true));
        }
        return getDatasourceName(sourceSystemKey);
      default:
        // Non-RDBMS sources delegate to the icon overload, which returns the icon's localized
        // display name.
        SourceIcon sourceIcon = iconProvider.get(sourceUuid, true);
        return getSourceNameForFilterChoice(sourceType, sourceUuid, sourceIcon);
    }
  }

  public String getSourceNameForRtd(RecordSourceType sourceType, String sourceUuid, SourceIcon sourceIcon) {
    // Expressions use their RTD-specific display name; other sources share the filter choice name
    if (sourceType == RecordSourceType.EXPRESSION ){
      // This uses getDisplayNameForRtd rather than getDisplayName, in the same service-context
      // locale.
      return sourceIcon.getDisplayNameForRtd(serviceContextProvider.get().getLocale());
    }
    return getSourceNameForFilterChoice(sourceType, sourceUuid, sourceIcon);
  };

  private static String getDatasourceName(String dataSourceUuid) {
    // Only the second segment is returned, so "a/b/c" gives "b". A key with no "/" yields a
    // one-element array and is returned unchanged.
    String[] splitDatasource = dataSourceUuid.split(JDBC_DELIMITER);
    if (splitDatasource.length > 1) {
      // If we were able to split the string, return the db name
      return splitDatasource[1];
    }
    // Default to the source UUID for any non-standard URL
    return dataSourceUuid;
  }

  public String getSourceNameForIcon(SourceIcon sourceIcon) {
    return sourceIcon.getDisplayName(serviceContextProvider.get().getLocale());
  }

  public List<String> parseSourceNameFilters(String[] sourceNameFilterStrings) {
    List<String> sourceNameFilter = new ArrayList<>();

    for (String sourceNameFilterString : sourceNameFilterStrings) {
      // Each input string is trimmed and split, and the pieces from all strings are appended in
      // order. For example, [" a;b ", "c"] gives ["a", "b", "c"]. An empty string contributes one
      // empty entry.
      final String[] sourceUuids = sourceNameFilterString.trim().split(SOURCE_UUID_DELIMITER);
      Collections.addAll(sourceNameFilter, sourceUuids);
    }

    return sourceNameFilter;
  }
}
