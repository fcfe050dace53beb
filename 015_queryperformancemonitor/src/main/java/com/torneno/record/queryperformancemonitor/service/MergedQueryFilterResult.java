/*
 * Merged filter result: formatted text by indent and locale, and whether any filters exist.
 */
package com.torneno.record.queryperformancemonitor.service;

import java.util.Locale;

public interface MergedQueryFilterResult {

    StringBuilder getFormattedFiltersExpression(int indentToReuse, Locale locale);

    boolean hasAnyReportedFilters();
}
