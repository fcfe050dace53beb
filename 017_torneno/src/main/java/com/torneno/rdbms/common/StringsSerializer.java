/*
 * Encodes a collection or array into one length-prefixed string, so items that contain colons or
 * digits stay separable. A null input returns null, and an empty input returns an empty string.
 */
package com.torneno.rdbms.common;

import java.util.Collection;

/**
 * Serializes a list of strings into one string that keeps item boundaries: each item is written
 * as its length, a colon and the item itself (null items as "-1:").
 */
public final class StringsSerializer {
  private StringsSerializer() {}

  public static String serialize(Collection<?> values) {
    if (values == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Object v : values) {
      if (v == null) {
        sb.append("-1:");
      } else {
        String s = v.toString();
        // Lengths count UTF-16 chars, so ["ab", null, "c:d"] gives "2:ab-1:3:c:d".
        sb.append(s.length()).append(':').append(s);
      }
    }
    return sb.toString();
  }

  public static String serialize(Object[] values) {
    return values == null ? null : serialize(java.util.Arrays.asList(values));
  }
}
