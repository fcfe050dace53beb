package com.torneno.record.query;

import com.torneno.core.expr.portable.Value;

/**
 * Defines the query parameters to be used when querying against a read-only data source.
 */
public interface QueryParameters {

  /**
   * Gets a collection of fields that should be included in this selection. Should never contain root-level aggregations or related objects.
   * Ex: input: [ID(a!field('f1')), f2.f3, f5], output: [f1, f2, f5].
   * It will also include all searchable fields when this is a record portal search
   */
  String[] getSelection();

  /**
   * Gets a filter segment which can be optimized for querying a read-only data source.
   */
  Value getQuery();

  /**
   * Gets the record type uuid.
   */
  String getRecordTypeUuid();

  /**
   * Gets the applied user filters as a CDT. Only {@link UserEvaluatedRecordFilters} and {@link DatatypeProperty} are supported.
   * Can be null, most non-HA tests do not pass UserFilters for read/query.
   */
  Value getAppliedUserFiltersValue();

  /**
   * Gets the search term of the query. Can be null, should be empty or solely whitespace if not provided.
   */
  String getSearchTerm();

  /**
   * Whether or not the total number of candidate records should be fetched. Total count is computed based on the query parameters,
   * but excluding the page info, so if page.limit = 10. total count = 40, 10 records will be returned but the total count will indicate that there are a total of 40 records.
   */
  boolean isFetchTotalCount();

  /**
   * Gets the related record data, including the relationship chain to where the records should be started (source), the set of relationships to traverse, and selection based on each relationship.
   */
  Value getRelatedRecordData();

  /**
   * Gets the list of searchable or summary fields which will be searched on if present and the search term is set
   * Will default to all fields if not present
   */
  String[] getSearchableSelection();

  /**
   * Gets the search criteria of the query as a CDT. Can be null.
   */
  Value getSearchCriteria();

  /**
   * Generates a sha-256 hash based on the state of this object
   */
  String getSha256Hash();
}
