/*
 * Parses query info that begins with "searchResults/" into its base record type, relationship
 * path, searched field and option. containsFieldReference compares a field path, taken relative to
 * the base record type, against this reference's path and field. Two references are equal exactly
 * when their query info texts are equal.
 */
package com.torneno.expr.lor.records;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A reference to a semantic search result, in its query info form
 * "searchResults/recordTypeUuid/r1/.../fieldUuid/option": the base record type, the relationship
 * path to the searched record type, the searched field (or "allSearchFields") and the option read.
 */
public final class RecordSearchResultReference {
  public static final String SEARCH_RESULTS_PREFIX = "searchResults/";
  public static final String ALL_SEARCH_FIELDS = "allSearchFields";

  /**
   * The raw text is kept for equality, hashing and printing.
   */
  private final String queryInfo;
  private final String recordTypeUuid;
  private final List<String> relationshipPath;
  private final String fieldUuid;
  private final String optionName;

  public RecordSearchResultReference(String queryInfo) {
    if (!isSearchResult(queryInfo)) {
      throw new IllegalArgumentException("Not a search result reference: " + queryInfo);
    }
    // The default split drops trailing empty strings, so "searchResults/rt/f/opt/" still gives
    // three parts.
    String[] parts = queryInfo.substring(SEARCH_RESULTS_PREFIX.length()).split("/");
    // A record type, a field and an option are the minimum, so "searchResults/rt/opt" throws.
    if (parts.length < 3) {
      throw new IllegalArgumentException("A search result reference needs a record type, a field and an option: "
          + queryInfo);
    }
    this.queryInfo = queryInfo;
    this.recordTypeUuid = parts[0];
    // Everything between the first part and the last two is the path:
    // "searchResults/rt/r1/r2/f/sourceContent" gives [r1, r2]. With exactly three parts the range
    // is empty.
    this.relationshipPath = Collections.unmodifiableList(Arrays.asList(Arrays.copyOfRange(parts, 1, parts.length - 2)));
    this.fieldUuid = parts[parts.length - 2];
    // The option name is not checked here; an unknown one fails only when getSearchResultOption is
    // called.
    this.optionName = parts[parts.length - 1];
  }

  public static boolean isSearchResult(String queryInfo) {
    return queryInfo != null && queryInfo.startsWith(SEARCH_RESULTS_PREFIX);
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  /** The relationship UUIDs from the base record type to the searched one; empty for the base type. */
  public List<String> getRelationshipPath() {
    return relationshipPath;
  }

  public String getFieldUuid() {
    return fieldUuid;
  }

  String getOptionName() {
    return optionName;
  }

  public RecordSearchResultOption getSearchResultOption() {
    return RecordSearchResultOption.getOption(optionName);
  }

  public boolean isAllSearchFieldsReference() {
    return ALL_SEARCH_FIELDS.equals(fieldUuid);
  }

  /**
   * True when the field (a query info "r1/.../fieldUuid" from the base record type) is this
   * reference's field; for all search fields, any field on the same relationship path.
   */
  public boolean containsFieldReference(String field) {
    // With path [r1, r2] the prefix is "r1/r2/"; with no path it is empty, so every non-null field
    // passes the prefix check.
    String path = relationshipPath.isEmpty() ? "" : String.join("/", relationshipPath) + "/";
    if (field == null || !field.startsWith(path)) {
      return false;
    }
    String rest = field.substring(path.length());
    // The remainder must be one non-empty segment. For path [r1], "r1/f" matches field f, but
    // "r1/r2/f" and "r1/" do not. An all-search-fields reference accepts any such segment.
    return !rest.isEmpty() && !rest.contains("/") && (isAllSearchFieldsReference() || rest.equals(fieldUuid));
  }

  /** True when one of the searched fields is this reference's field (see containsFieldReference). */
  public boolean isContainedIn(Collection<String> searchedFields) {
    // An empty collection gives false; a null one throws.
    return searchedFields.stream().anyMatch(this::containsFieldReference);
  }

  @Override
  public boolean equals(Object o) {
    // Compares the raw text, so two strings that parse alike but differ, such as one with a
    // trailing slash, are not equal.
    return o instanceof RecordSearchResultReference && queryInfo.equals(((RecordSearchResultReference) o).queryInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryInfo);
  }

  @Override
  public String toString() {
    return queryInfo;
  }
}
