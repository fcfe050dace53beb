/*
 * Lists the readable parts of a search result, each with its query-info name and value type. An
 * option can be resolved from a bare name or from a full search result reference.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.expr.portable.Type;

/** What a search result reference reads from a semantic search result. */
public enum RecordSearchResultOption {
  /** All of the options below, as a map from option name to value. */
  ALL("all", Type.MAP),
  SIMILARITY_SCORE("similarityScore", Type.DOUBLE),
  SOURCE_CONTENT("sourceContent", Type.STRING),
  SOURCE_FIELD("sourceField", Type.RECORD_FIELD);

  private final String name;
  private final Type<?> type;

  RecordSearchResultOption(String name, Type<?> type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  /** The type of the values that this option gives. */
  public Type<?> getType() {
    return type;
  }

  /** The option of that name, or of the search result reference that the text is. */
  public static RecordSearchResultOption getOption(String nameOrReference) {
    // "searchResults/rt/f/similarityScore" yields "similarityScore"; a bare "sourceContent" stays
    // as it is.
    String name = getOptionName(nameOrReference);
    for (RecordSearchResultOption o : values()) {
      // Names are matched case-sensitively against the four constants.
      if (o.name.equals(name)) {
        return o;
      }
    }
    // An unknown name throws instead of returning null.
    throw new IllegalArgumentException("No search result option " + name);
  }

  /** The option name of a search result reference; any other text is returned as it is. */
  public static String getOptionName(String text) {
    // A full reference is parsed here, so a malformed one with fewer than three parts after the
    // prefix throws from the reference constructor.
    return RecordSearchResultReference.isSearchResult(text) ? new RecordSearchResultReference(text).getOptionName() : text;
  }
}
