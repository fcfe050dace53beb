// Stand-in for the host's expression language: splits a dotted field path into its property names.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ParseException;

import java.util.ArrayList;
import java.util.List;

/** Reading names from expression text. */
public final class Lex {
  private Lex() {
  }

  /** The names of a dotted path, e.g. "pp.id" gives [pp, id]; a domain prefix stays on the first name. */
  public static List<String> getProperties(String path) {
    List<String> names = new ArrayList<>();
    int start = 0;
    for (String part : path.split("\\.", -1)) {
      String name = part.trim();
      if (name.isEmpty() || !name.replace("!", "").chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
        throw new ParseException(path, "invalid property name '" + part + "'", start);
      }
      names.add(name);
      start += part.length() + 1;
    }
    return names;
  }
}
