/*
 * Criteria that carry one search term. Equality and hashing depend only on that term.
 */
package com.torneno.common.query;

import java.util.Objects;

/**
 * A full-text search for a term over the searchable fields.
 */
public class Search<T> implements Criteria<T> {
  private static final long serialVersionUID = 1L;

  private final String searchQuery;

  public Search(String searchQuery) {
    this.searchQuery = searchQuery;
  }

  public String getSearchQuery() {
    return searchQuery;
  }

  @Override
  public boolean equals(Object o) {
    // Two searches with null terms are equal, and a subclass with the same term is equal too.
    return o instanceof Search && Objects.equals(searchQuery, ((Search<?>) o).searchQuery);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(searchQuery);
  }

  @Override
  public String toString() {
    return "search(" + searchQuery + ")";
  }
}
