/*
 * Lists the filter operators, each with the symbol used for it in expressions. Symbols can be
 * looked up case-insensitively.
 */
package com.torneno.common.query;

/**
 * The operators of a query filter, with the symbols that expressions use for them.
 */
public enum FilterOperator {
  EQUALS("="),
  NOT_EQUALS("<>"),
  LESS_THAN("<"),
  LESS_EQUALS_THAN("<="),
  GREATER_THAN(">"),
  GREATER_EQUALS_THAN(">="),
  BETWEEN("between"),
  INCLUDES("includes"),
  NOT_INCLUDES("not includes"),
  STARTS_WITH("starts with"),
  NOT_STARTS_WITH("not starts with"),
  ENDS_WITH("ends with"),
  NOT_ENDS_WITH("not ends with"),
  IN("in"),
  NOT_IN("not in"),
  IS_NULL("is null"),
  NOT_NULL("not null"),
  SEARCH("search");

  private final String symbol;

  FilterOperator(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

  /**
   * The operator with the given symbol, case-insensitive; null when none has it.
   */
  public static FilterOperator get(String symbol) {
    // A null symbol returns null and does not throw.
    if (symbol == null) {
      return null;
    }
    // Surrounding spaces are trimmed and case is ignored, so " NOT IN " finds NOT_IN. Spaces
    // inside a symbol must still match exactly.
    String s = symbol.trim();
    for (FilterOperator op : values()) {
      if (op.symbol.equalsIgnoreCase(s)) {
        return op;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return symbol;
  }
}
