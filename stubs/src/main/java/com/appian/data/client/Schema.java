// Replacement for the data service client.
package com.appian.data.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Definitions of legacy attributes and their constraints. */
public final class Schema {
  private Schema() {
  }

  /** An attribute to create, under a temporary (negative) id that the write result resolves. */
  public static final class AttrDefinition extends LinkedHashMap<String, Object> {
    public static AttrDefinition of(long tempId, AttrType type) {
      AttrDefinition def = new AttrDefinition();
      def.put("id", tempId);
      def.put("attrType", type.getTypeNumber());
      return def;
    }

    public AttrDefinition name(String attrName) {
      put("attrName", attrName);
      return this;
    }

    public AttrDefinition doc(String doc) {
      put("doc", doc);
      return this;
    }

    public AttrDefinition purgeHistory(boolean purge) {
      put("purgeHistory", purge);
      return this;
    }

    public AttrDefinition constraintNonNullable(boolean nonNullable) {
      put("attrConstraintNonNullable", nonNullable);
      return this;
    }

    public AttrDefinition addAll(Map<String, ?> values) {
      putAll(values);
      return this;
    }
  }

  /** The storage type of an attribute, by type number. */
  public static final class AttrType {
    private final long typeNumber;

    private AttrType(long typeNumber) {
      this.typeNumber = typeNumber;
    }

    public static AttrType of(long typeNumber) {
      return new AttrType(typeNumber);
    }

    public long getTypeNumber() {
      return typeNumber;
    }
  }

  /** Schema functions, written as [name, parameters]. */
  public static final class Function {
    private Function() {
    }

    public static List<Object> addUniquenessConstraint(Object attr) {
      return List.of("addUniquenessConstraint", Map.of("attrs", attr));
    }
  }
}
