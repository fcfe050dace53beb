/*
 * Builds the LIKE pattern by escaping the caller's text with '!' and then letting the match mode
 * wrap it: value 5%_a with ANYWHERE becomes %5!%!_a%.
 */
package com.torneno.rdbms.hb;

import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.MatchMode;

/**
 * A LIKE restriction whose value is matched literally: the wildcards % and _ and the escape
 * character in the value are escaped before the match mode adds its own wildcards.
 */
public class AppianLikeExpression extends LikeExpression {
  private static final char ESCAPE = '!';

  public AppianLikeExpression(String propertyName, String value, MatchMode matchMode, boolean ignoreCase) {
    // Escaping must come first, or the mode's own wildcards would be escaped too.
    super(propertyName, matchMode.toMatchString(escape(value)), ESCAPE, ignoreCase);
  }

  /**
   * A null value throws NullPointerException at value.length().
   */
  static String escape(String value) {
    StringBuilder sb = new StringBuilder(value.length() + 4);
    for (char c : value.toCharArray()) {
      if (c == '%' || c == '_' || c == ESCAPE) {
        sb.append(ESCAPE);
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
