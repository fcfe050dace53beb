/*
 * Carries the outcome of merging base, search and user filters, and formats it as a "filters: "
 * parameter for query syntax. Alongside the merged BaseFilterOrLogicalExpression it records
 * whether user filters could be fetched and whether search criteria could be converted. The
 * rendered text can therefore flag filters that were applied but cannot be shown. A single filter
 * is formatted by RecordQueryExpressionGeneratorHelpers and a logical expression formats itself,
 * both using the stored creator and the optional record type definition.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class MergedQueryFilterResultImpl implements MergedQueryFilterResult {
  private final RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;
  private final Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition;
  private final BaseFilterOrLogicalExpression mergedFilters; // base filters merged with filters from QuerySearchInfo and UserFilters
  private final boolean userFilterFetchSuccess;
  private final boolean searchCriteriaConvertSuccess;

  public MergedQueryFilterResultImpl(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
                                     Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
                                     BaseFilterOrLogicalExpression mergedFilters,
                                     boolean userFilterFetchSuccess,
                                     boolean searchCriteriaConvertSuccess) {
    this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
    this.recordTypeDefinition = recordTypeDefinition;
    this.mergedFilters = mergedFilters;
    this.userFilterFetchSuccess = userFilterFetchSuccess;
    this.searchCriteriaConvertSuccess = searchCriteriaConvertSuccess;
  }

  /**
   * Leaves the creator null and the record type definition empty, and formatting passes these
   * values on unchanged.
   */
  @VisibleForTesting
  public MergedQueryFilterResultImpl(BaseFilterOrLogicalExpression mergedFilters,
                                     boolean userFilterFetchSuccess,
                                     boolean searchCriteriaConvertSuccess) {
    this.recordLiteralObjectReferenceExpressionCreator = null;
    this.recordTypeDefinition = Optional.empty();
    this.mergedFilters = mergedFilters;
    this.userFilterFetchSuccess = userFilterFetchSuccess;
    this.searchCriteriaConvertSuccess = searchCriteriaConvertSuccess;
  }

  @Override
  public StringBuilder getFormattedFiltersExpression(int currentIndent, Locale locale) {
    StringBuilder formattedFilter = new StringBuilder();
    // Returns an empty builder only when there is nothing to report: both lookups succeeded and
    // the merged result holds no filter. mergedFilters must not be null, because it is
    // dereferenced here.
    if (userFilterFetchSuccess && searchCriteriaConvertSuccess
            && mergedFilters.getQueryFilter() == null && mergedFilters.getLogicalExpression() == null) {
      return formattedFilter;
    }

    final String indent = StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, currentIndent);
    RecordQueryExpressionGeneratorHelpers.startNewParameter(formattedFilter, indent);
    formattedFilter.append("filters: ");
    // A failed lookup still yields the header and an explanatory comment, even when no filter
    // follows. For example, a failed user-filter fetch with no merged filters renders only the
    // header and the user-filter note.
    if (!userFilterFetchSuccess) {
      formattedFilter.append("\n")
              .append("/* User filters were on the query but those details cannot be retrieved */")
              .append("\n");
    }

    if (!searchCriteriaConvertSuccess) {
      formattedFilter.append("\n")
              .append("/* Search filters were on the query but those details cannot be retrieved */")
              .append("\n");
    }

    // The single filter is wrapped in a one-element list because the helper formats delimited
    // lists. If both fields were set, the query filter would take precedence.
    if (mergedFilters.getQueryFilter() != null) {
      formattedFilter.append(
              RecordQueryExpressionGeneratorHelpers.getDelimitedQueryFilterListExpression(recordLiteralObjectReferenceExpressionCreator,
                      recordTypeDefinition,
                      Collections.singletonList(mergedFilters.getQueryFilter()),
                      currentIndent,
                      locale)
      );
    }
    else if (mergedFilters.getLogicalExpression() != null) {
      formattedFilter.append(mergedFilters.getLogicalExpression().getQueryLogicalExpression(
                      recordLiteralObjectReferenceExpressionCreator,
                      recordTypeDefinition,
                      currentIndent
              )
      );
    }

    return formattedFilter;
  }

  @Override
  public boolean hasAnyReportedFilters() {
    // Ignores the two success flags. A result whose lookups failed but that holds no filter
    // reports false here, yet still renders a header.
    return mergedFilters.getQueryFilter() != null
            || mergedFilters.getLogicalExpression() != null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MergedQueryFilterResultImpl that = (MergedQueryFilterResultImpl) o;
    // Compares only the flags and the merged filters; the creator and the record type definition
    // affect neither equality nor the hash.
    return userFilterFetchSuccess == that.userFilterFetchSuccess &&
            searchCriteriaConvertSuccess == that.searchCriteriaConvertSuccess &&
            Objects.equals(mergedFilters, that.mergedFilters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mergedFilters, userFilterFetchSuccess, searchCriteriaConvertSuccess);
  }
}
