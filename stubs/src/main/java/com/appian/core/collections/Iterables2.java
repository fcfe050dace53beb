// Replacement for the data service client's collection helpers.
package com.appian.core.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Mapping and taking from iterables. */
public final class Iterables2 {
  private Iterables2() {
  }

  public static <T, R> Iterable<R> select(Iterable<T> items, Function<? super T, ? extends R> f) {
    List<R> out = new ArrayList<>();
    items.forEach(i -> out.add(f.apply(i)));
    return out;
  }

  /** The items of the iterables that each item maps to, in order. */
  public static <T, R> Iterable<R> selectMany(Iterable<T> items, Function<? super T, ? extends Iterable<? extends R>> f) {
    List<R> out = new ArrayList<>();
    items.forEach(i -> f.apply(i).forEach(out::add));
    return out;
  }

  /** At most the first n items. */
  public static <T> Iterable<T> take(Iterable<T> items, int n) {
    List<T> out = new ArrayList<>();
    for (T i : items) {
      if (out.size() >= n) {
        break;
      }
      out.add(i);
    }
    return out;
  }
}
