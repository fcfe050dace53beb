// Replacement for the data service client.
package com.appian.data.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A legacy write of entity rows. A row is found by uuid,
 * id or the value of an attribute (CustomId) and gets the attribute values added to it.
 */
public final class Write implements MemoryStore.Op {
  private final List<Row> rows = new ArrayList<>();

  public static Write of() {
    return new Write();
  }

  public Write add(Row row) {
    rows.add(row);
    return this;
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  @Override
  public void apply(MemoryStore.Tx tx) {
    rows.forEach(r -> r.apply(tx));
  }

  @Override
  public String toString() {
    return rows.toString();
  }

  /** One entity's new attribute values. */
  public static final class Row implements MemoryStore.Op {
    private final Object key;
    private final boolean mustExist;
    private final Map<Object, Object> values = new LinkedHashMap<>();

    private Row(Object key, boolean mustExist) {
      this.key = key;
      this.mustExist = mustExist;
    }

    /** The entity with this uuid, id or CustomId, created when there is none. */
    public static Row upsertBy(Object key) {
      return new Row(key, false);
    }

    /** The existing entity with this id or uuid. */
    public static Row updateBy(Object key) {
      return new Row(key, true);
    }

    public Row add(Object attr, Object value) {
      values.put(attr, value);
      return this;
    }

    @Override
    public void apply(MemoryStore.Tx tx) {
      Map<String, Object> e;
      if (key instanceof CustomId) {
        AttrValue av = ((CustomId) key).getAttrValue();
        e = MemoryStore.entityBy(tx, MemoryStore.attrKey(tx, av.getAttr()), av.getValue(), mustExist, "Entity");
      } else if (key instanceof Number) {
        long id = ((Number) key).longValue();
        if (mustExist && !tx.entities.containsKey(tx.resolve(id))) {
          throw new AdsUserInputException(MemoryStore.NO_ENTITY, "no entity " + id, Map.of("id", id));
        }
        e = MemoryStore.entity(tx, id, "Entity");
      } else {
        e = MemoryStore.entityBy(tx, "uuid", MemoryStore.refName(key), mustExist, "Entity");
      }
      values.forEach((k, v) -> {
        String attr = MemoryStore.attrKey(tx, k);
        if (v != null && ("viewName".equals(attr) || "attrName".equals(attr))) {
          for (Map<String, Object> other : tx.entities.values()) {
            if (v.equals(other.get(attr)) && !other.get("id").equals(e.get("id"))) {
              throw new AdsUserInputException(MemoryStore.TABLE_EXISTS, "duplicate " + attr + " " + v, Map.of(attr, v));
            }
          }
        }
        e.put(attr, v);
      });
    }

    @Override
    public String toString() {
      return key + "=" + values;
    }
  }

  /**
   * A named function, written as [name, parameters]: delete entities or attributes, create or
   * remove join indices.
   */
  public static final class Function extends ArrayList<Object> {
    private Function(String name, Map<String, ?> params) {
      add(name);
      add(new LinkedHashMap<>(params));
    }

    public static Function of(String name, Map<String, ?> params) {
      return new Function(name, params);
    }

    /** Deletes entities by id, or attributes (and their values) by uuid. */
    public static Function delete(Object refs) {
      return new Function("delete", Map.of("attrs", refs instanceof Collection ? new ArrayList<>((Collection<?>) refs) : List.of(refs)));
    }
  }
}
