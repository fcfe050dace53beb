/*
 * Stores bound values in an insertion-ordered map keyed by Id. It exposes the same map through the
 * String-keyed javax.script Bindings interface, parsing each key into an Id on the way in and
 * printing each Id's original key on the way out. The typed methods take Ids and Values directly;
 * the String methods accept any object and wrap it.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.API;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.script.Bindings;

/**
 * Values bound to identifiers (e.g. rv!record, fv!value) for an evaluation. As a
 * {@link Bindings} map its keys are the identifiers as written ("rv!record").
 */
public class AppianBindings extends AbstractMap<String, Object> implements Bindings {
  /** The text that says what an evaluation is for, used in its error messages. */
  public static final Id PARSE_CONTEXT = new Id(Domain.CONTEXT, "parseContext");

  /**
   * Lookups follow Id equality, so "RV!Record" and "rv!record" name the same entry.
   */
  private final Map<Id, Value<?>> values = new LinkedHashMap<>();

  public AppianBindings() {
  }

  public AppianBindings(Id id, Value<?> value) {
    set(id, value);
  }

  /** Binds each named typed value under its name in {@code domain}. */
  public AppianBindings(Domain domain, NamedTypedValue[] namedValues) {
    for (NamedTypedValue ntv : namedValues) {
      set(new Id(domain, ntv.getName()), API.typedValueToValue(ntv));
    }
  }

  public void set(Id id, Value<?> value) {
    // Rebinding an equal Id replaces the value, but the map keeps the first key, so entrySet shows
    // the first-written case of the name.
    values.put(id, value);
  }

  public void put(Id id, Value<?> value) {
    set(id, value);
  }

  public void put(Domain domain, String name, Value<?> value) {
    set(new Id(domain, name), value);
  }

  /** The bound value, or null when {@code id} is not bound. */
  @SuppressWarnings("unchecked")
  public <T> Value<T> get(Id id) {
    return (Value<T>) values.get(id);
  }

  public boolean contains(Id id) {
    return values.containsKey(id);
  }

  @Override
  public Object put(String key, Object value) {
    Id id = new Id(key);
    // Objects that are not Values are wrapped with Value.valueOf before being stored.
    return values.put(id, value instanceof Value ? (Value<?>) value : Value.valueOf(value));
  }

  @Override
  public Object get(Object key) {
    // Keys that are not strings never match. String keys are parsed as by Id(String), so "x" means
    // the default domain.
    return key instanceof String ? values.get(new Id((String) key)) : null;
  }

  @Override
  public boolean containsKey(Object key) {
    return key instanceof String && values.containsKey(new Id((String) key));
  }

  @Override
  public Object remove(Object key) {
    return key instanceof String ? values.remove(new Id((String) key)) : null;
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    return new AbstractSet<Entry<String, Object>>() {
      @Override
      public Iterator<Entry<String, Object>> iterator() {
        Iterator<Map.Entry<Id, Value<?>>> it = values.entrySet().iterator();
        return new Iterator<Entry<String, Object>>() {
          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public Entry<String, Object> next() {
            Map.Entry<Id, Value<?>> e = it.next();
            return new SimpleImmutableEntry<>(e.getKey().getOriginalKey(), e.getValue());
          }

          @Override
          public void remove() {
            // Removal through the iterator reaches the backing map, which AbstractMap relies on
            // for its remove and clear variants.
            it.remove();
          }
        };
      }

      @Override
      public int size() {
        return values.size();
      }
    };
  }

  public AppianBindings copy() {
    // Makes a new map over the same Value objects; adding or removing bindings in the copy leaves
    // this one unchanged.
    AppianBindings copy = new AppianBindings();
    copy.values.putAll(values);
    return copy;
  }
}
