/*
 * Turns one search term into criteria over a record's fields. It builds an "includes" filter for
 * each text field, plus an "equals" filter for each integer field when the term parses as a whole
 * number, and joins them with OR.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

/**
 * Builds the criteria that search one term over a record's text and integer fields.
 */
public final class SearchCriteriaProvider {

  private SearchCriteriaProvider() {
  }

  /** The fields that a search looks in. */
  public static class SearchFields {
    /**
     * Fields are kept in the order they were added, and that order is the order of the resulting
     * conditions; duplicates are not removed.
     */
    private final List<String> stringFields = new ArrayList<>();
    private final List<String> intFields = new ArrayList<>();

    public void addStringField(String field) {
      stringFields.add(field);
    }

    public void addIntField(String field) {
      intFields.add(field);
    }
  }

  /** Makes the criteria of one search term. */
  public interface SearchCriteriaFactory {
    /** The criteria that match the term in any of the fields; null when no field can match it. */
    Criteria prepareSearchCriteriaForTerm(SearchFields fields, String term);
  }

  /**
   * A factory whose criteria match the text fields that include the term and, when the term is a
   * whole number, the integer fields equal to it.
   */
  public static SearchCriteriaFactory getTypedValueSearchCriteriaFactory() {
    // Example: term "42" with text field name and integer field id gives OR(name INCLUDES "42", id
    // EQUALS 42). Term "abc" with only id gives null.
    return (fields, term) -> {
      List<Criteria> conditions = new ArrayList<>();
      for (String f : fields.stringFields) {
        // The untrimmed term goes to the text filters, while the number parse trims it.
        conditions.add(new TypedValueFilter(f, FilterOperator.INCLUDES, new TypedValue(AppianTypeLong.STRING, term)));
      }
      Long number = parseLong(term);
      if (number != null) {
        for (String f : fields.intFields) {
          conditions.add(new TypedValueFilter(f, FilterOperator.EQUALS, new TypedValue(AppianTypeLong.INTEGER, number)));
        }
      }
      // Null signals that the term cannot match any field, as distinct from criteria that match
      // nothing.
      if (conditions.isEmpty()) {
        return null;
      }
      // A single condition is returned bare, not wrapped in a one-child OR.
      return conditions.size() == 1 ? conditions.get(0) : new TypedValueLogicalExpression(LogicalOperator.OR, conditions);
    };
  }

  private static Long parseLong(String term) {
    try {
      // Surrounding whitespace is ignored, so " 7 " gives 7. Decimals, and values beyond the long
      // range such as 9223372036854775808, give null.
      return Long.valueOf(term.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
