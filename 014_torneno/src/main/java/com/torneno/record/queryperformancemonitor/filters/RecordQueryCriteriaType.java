package com.torneno.record.queryperformancemonitor.filters;

/**
 * Describes the type of criteria used in record query
 */
public enum RecordQueryCriteriaType {
    /**
     * Selects which localized pre- and post-comment pair the typed-value wrappers emit.
     */
    USER_FILTER_CRITERIA,
    SEARCH_CRITERIA;
}
