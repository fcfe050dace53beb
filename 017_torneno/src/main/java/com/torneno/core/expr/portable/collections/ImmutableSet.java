/*
 * Copies the given items into a LinkedHashSet, so later changes to the source do not show and each
 * duplicate keeps its first position. The copy is read only through an unmodifiable view, and
 * AbstractSet builds the remaining methods on iterator, size and contains.
 */
package com.torneno.core.expr.portable.collections;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** A set that cannot be changed, in the order its items were first given. */
public final class ImmutableSet<T> extends AbstractSet<T> {
  private final Set<T> items;

  private ImmutableSet(Collection<? extends T> items) {
    this.items = Collections.unmodifiableSet(new LinkedHashSet<>(items));
  }

  public static <T> ImmutableSet<T> ofArray(T[] items) {
    // A null array or collection gives an empty set rather than an exception. For example,
    // ofArray(new String[]{"b", "a", "b"}) iterates b, then a.
    return new ImmutableSet<>(items == null ? Collections.emptyList() : Arrays.asList(items));
  }

  public static <T> ImmutableSet<T> ofCollection(Collection<? extends T> items) {
    return new ImmutableSet<>(items == null ? Collections.emptyList() : items);
  }

  @Override
  public Iterator<T> iterator() {
    return items.iterator();
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean contains(Object o) {
    return items.contains(o);
  }
}
