/*
 * Maps types to fixed English display names, building "List of ..." names for list types by
 * recursing on the item type and falling back to a type's own name.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The names of types as designers see them, e.g. "Number (Integer)" or "List of Text". */
public final class TypenameForDisplay {
  /**
   * Filled once in the static block and only read afterwards; keys match by type id, since Type's
   * equality compares ids.
   */
  private static final Map<Type<?>, String> NAMES = new HashMap<>();

  static {
    NAMES.put(Type.NULL, "Null");
    NAMES.put(Type.STRING, "Text");
    NAMES.put(Type.INTEGER, "Number (Integer)");
    NAMES.put(Type.DOUBLE, "Number (Decimal)");
    NAMES.put(Type.BOOLEAN, "Boolean");
    NAMES.put(Type.DATE, "Date");
    NAMES.put(Type.TIME, "Time");
    NAMES.put(Type.TIMESTAMP, "Date and Time");
    NAMES.put(Type.DATE_WITH_TZ, "Date with Timezone");
    NAMES.put(Type.TIMESTAMP_WITH_TZ, "Date and Time with Timezone");
    NAMES.put(Type.USERNAME, "User");
    NAMES.put(Type.GROUP, "Group");
    NAMES.put(Type.USER_OR_GROUP, "User or Group");
    NAMES.put(Type.VARIANT, "Any Type");
    NAMES.put(Type.MAP, "Map");
    NAMES.put(Type.DICTIONARY, "Dictionary");
    NAMES.put(Type.RECORD_FIELD, "Record Field");
  }

  private TypenameForDisplay() {
  }

  /** The display name (in English, whatever the locale); a list is "List of" its item type. */
  public static String typeToString(Type<?> type, Locale locale) {
    // A missing type reads as "Null", like the null type.
    if (type == null) {
      return "Null";
    }
    if (type.isListType()) {
      Type<?> item = type.typeOf();
      // The item type's name is found recursively: a list of integers gives "List of Number
      // (Integer)", and a list of variants gives "List of Variant" rather than "List of Any Type".
      return item.isVariant() ? "List of Variant" : "List of " + typeToString(item, locale);
    }
    String name = NAMES.get(type);
    // A type with no entry, such as a registered data type, shows the local part of its qualified
    // name.
    return name != null ? name : type.getTypeName();
  }
}
