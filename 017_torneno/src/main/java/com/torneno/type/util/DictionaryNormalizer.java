/*
 * A stateless singleton that rewrites dictionary rows in place. normalizeDictionaries orders the
 * aliases by column position and moves each alias found in a row into a fresh ordered map, nesting
 * dotted aliases through the recursive put. It then appends the row's remaining keys in their
 * original order and sets the new map as the row's value.
 */
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reshapes query result rows (dictionaries keyed by column alias) into the form the query asked
 * for: columns in alias order, and an alias written in dot notation ("a.b") nested as dictionary
 * "a" holding "b".
 */
public final class DictionaryNormalizer {
  private static final DictionaryNormalizer INSTANCE = new DictionaryNormalizer();

  private DictionaryNormalizer() {
  }

  public static DictionaryNormalizer getInstance() {
    return INSTANCE;
  }

  /**
   * Rewrites each dictionary row in place.
   *
   * @param aliasesPosition the column index of each alias
   * @param aliasDotNotation per column index, the property path of its alias
   * @param rows the dictionary typed values; other values are left as they are
   */
  public void normalizeDictionaries(Map<String, Integer> aliasesPosition, String[][] aliasDotNotation, List<TypedValue> rows) {
    if (rows == null || aliasesPosition == null) {
      return;
    }
    // Sorting by position makes the output follow the query's column order rather than the map's
    // iteration order.
    List<Map.Entry<String, Integer>> aliases = new ArrayList<>(aliasesPosition.entrySet());
    aliases.sort(Map.Entry.comparingByValue());
    for (TypedValue row : rows) {
      if (row == null || !(row.getValue() instanceof Map)) {
        continue;
      }
      @SuppressWarnings("unchecked")
      Map<TypedValue, TypedValue> in = (Map<TypedValue, TypedValue>) row.getValue();
      Map<TypedValue, TypedValue> out = new LinkedHashMap<>();
      // A copy whose leftover entries, those that match no alias, are appended after the aliased
      // ones; the input map itself is never changed.
      Map<TypedValue, TypedValue> rest = new LinkedHashMap<>(in);
      for (Map.Entry<String, Integer> alias : aliases) {
        TypedValue key = TypedValues.tvString(alias.getKey());
        // Aliases are matched as text typed values, so matching depends on TypedValue equality; an
        // alias that a row lacks is skipped.
        if (!in.containsKey(key)) {
          continue;
        }
        TypedValue value = rest.remove(key);
        int pos = alias.getValue();
        // A missing path table, or a position past its end, leaves the alias flat. For example,
        // with positions a.x=0 and b=1, paths [[a,x],[b]] and row {b:2, a.x:1, z:3}, the row
        // becomes {a:{x:1}, b:2, z:3}.
        String[] path = aliasDotNotation != null && pos < aliasDotNotation.length ? aliasDotNotation[pos] : null;
        if (path == null || path.length <= 1) {
          out.put(key, value);
        } else {
          put(out, path, 0, value);
        }
      }
      out.putAll(rest);
      row.setValue(out);
    }
  }

  @SuppressWarnings("unchecked")
  private static void put(Map<TypedValue, TypedValue> dict, String[] path, int i, TypedValue value) {
    TypedValue key = TypedValues.tvString(path[i]);
    if (i == path.length - 1) {
      dict.put(key, value);
      return;
    }
    TypedValue nested = dict.get(key);
    if (nested == null || !(nested.getValue() instanceof Map)) {
      nested = new TypedValue(AppianTypeLong.DICTIONARY, new LinkedHashMap<TypedValue, TypedValue>());
      dict.put(key, nested);
    }
    put((Map<TypedValue, TypedValue>) nested.getValue(), path, i + 1, value);
  }
}
