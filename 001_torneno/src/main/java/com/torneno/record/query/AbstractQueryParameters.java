/*
 * Holds the state of a query against a record type and gives it two fingerprints: an int hashCode
 * built from the field values, and a SHA-256 hash of a text rendering of the same fields. The
 * class has no setters or constructor, so subclasses fill the protected fields.
 */
package com.torneno.record.query;

import com.torneno.common.strings.AppianStringUtil;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Objects;

public abstract class AbstractQueryParameters implements QueryParameters{
  protected String[] selection;
  protected Value query;
  protected Value appliedUserFiltersValue;
  protected String searchTerm;
  protected boolean fetchTotalCount;
  protected String recordTypeUuid;
  protected Value relatedRecordData;
  protected String[] searchableSelection;
  protected Value searchCriteria;

  @Override
  public String[] getSelection() {
    return selection;
  }

  @Override
  public Value getQuery() {
    return query;
  }

  @Override
  public Value getAppliedUserFiltersValue() {
    return appliedUserFiltersValue;
  }

  @Override
  public String getSearchTerm() {
    return searchTerm;
  }

  @Override
  public boolean isFetchTotalCount() {
    return fetchTotalCount;
  }

  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  @Override
  public Value getRelatedRecordData() {
    return relatedRecordData;
  }

  @Override
  public String[] getSearchableSelection() {
    return searchableSelection;
  }

  @Override
  public Value getSearchCriteria() {
    return searchCriteria;
  }

  /**
   * Equality stays identity-based from Object, so two instances with equal fields are not equal
   * even though their hashCode matches.
   */
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    // Arrays are hashed by content, not by reference; searchCriteria is left out of this hash.
    return Objects.hash(Arrays.hashCode(getSelection()),
            Arrays.hashCode(getSearchableSelection()),
            isFetchTotalCount(),
            getQuery(),
            getAppliedUserFiltersValue(),
            getSearchTerm(),
            getRecordTypeUuid(),
            getRelatedRecordData());
  }

  private String toHashableString(){
    // A null searchCriteria adds nothing to the text, so the hash changes only when it is set;
    // arrays render by content, e.g. selection {"f1","f2"} gives "selection=[f1, f2]" and a null
    // array gives "selection=null".
    return "AbstractQueryParameters{"
            + "selection=" + Arrays.toString(selection)
            + ",searchableSelection=" + Arrays.toString(searchableSelection)
            + ",isFetchTotalCount=" + fetchTotalCount
            + ",query=" + query
            + ",appliedUserFiltersValue=" + appliedUserFiltersValue
            + ",searchTerm=" + searchTerm
            + ",recordTypeUuid=" + recordTypeUuid
            + ",relatedRecordData=" + relatedRecordData
            + (searchCriteria == null ? "" : ",searchCriteria=" + searchCriteria)
            + "}";
  }

  @Override
  public final String getSha256Hash(){
    return AppianStringUtil.getSha256Hash(toHashableString());
  }
}
