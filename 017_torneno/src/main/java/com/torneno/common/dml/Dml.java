/*
 * Array-language style helpers on plain Java arrays. mask turns a condition into booleans, where
 * and whereNot turn booleans into indices, and at and set read and write through those indices.
 * join, drop and copy build new arrays whose element class follows the inputs.
 */
package com.torneno.common.dml;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Small array helpers in the style of an array language: masks, index selections and joins.
 */
public final class Dml {
  private Dml() {}

  /** A test applied to each element by {@link #mask}. */
  public interface Condition<T> {
    /**
     * The single method x is the test; a true result sets that position in the mask.
     */
    boolean x(T x);
  }

  public static <T> boolean in(T x, T[] values) {
    for (T v : values) {
      // Objects.equals lets a null element match a null among the values.
      if (Objects.equals(x, v)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean[] mask(T[] values, Condition<? super T> condition) {
    boolean[] m = new boolean[values.length];
    for (int i = 0; i < values.length; i++) {
      m[i] = condition.x(values[i]);
    }
    return m;
  }

  /** The indices at which the mask is true. */
  public static int[] where(boolean[] mask) {
    // Example: {true, false, true} gives {0, 2}, and whereNot gives {1}.
    return where(mask, true);
  }

  public static int[] where(Boolean[] mask) {
    int[] w = new int[mask.length];
    int n = 0;
    for (int i = 0; i < mask.length; i++) {
      // A null element counts as false.
      if (Boolean.TRUE.equals(mask[i])) {
        w[n++] = i;
      }
    }
    return Arrays.copyOf(w, n);
  }

  /** The indices at which the mask is false. */
  public static int[] whereNot(boolean[] mask) {
    return where(mask, false);
  }

  /**
   * Fills a buffer as long as the mask, then trims it to the n matches found.
   */
  private static int[] where(boolean[] mask, boolean value) {
    int[] w = new int[mask.length];
    int n = 0;
    for (int i = 0; i < mask.length; i++) {
      if (mask[i] == value) {
        w[n++] = i;
      }
    }
    return Arrays.copyOf(w, n);
  }

  public static <T> T[] at(T[] values, int[] indices) {
    // The result keeps the input's runtime element class, so a String[] yields a String[]; an
    // index outside the array throws ArrayIndexOutOfBoundsException.
    T[] r = newArray(values.getClass().getComponentType(), indices.length);
    for (int i = 0; i < indices.length; i++) {
      r[i] = values[indices[i]];
    }
    return r;
  }

  public static int[] at(int[] values, int[] indices) {
    int[] r = new int[indices.length];
    for (int i = 0; i < indices.length; i++) {
      r[i] = values[indices[i]];
    }
    return r;
  }

  public static void set(boolean[] target, int[] indices, boolean value) {
    for (int i : indices) {
      target[i] = value;
    }
  }

  /**
   * values[i] goes to target[indices[i]], so values needs at least as many elements as indices.
   */
  public static void set(boolean[] target, int[] indices, boolean[] values) {
    for (int i = 0; i < indices.length; i++) {
      target[indices[i]] = values[i];
    }
  }

  /** Boxes a boolean array. */
  public static Boolean[] toa(boolean[] values) {
    Boolean[] r = new Boolean[values.length];
    for (int i = 0; i < values.length; i++) {
      r[i] = values[i];
    }
    return r;
  }

  /** The elements of both arrays, in an array of the narrowest element class that holds them all. */
  @SafeVarargs
  public static <T> T[] join(T[] first, T... rest) {
    // Example: an Integer[] joined with a Long gives a Number[], because Number, Integer's
    // superclass, is the first class that holds both.
    T[] r = newArray(commonType(first.getClass().getComponentType(), rest), first.length + rest.length);
    System.arraycopy(first, 0, r, 0, first.length);
    System.arraycopy(rest, 0, r, first.length, rest.length);
    return r;
  }

  /** The element followed by the array's elements. */
  public static <T> T[] join(T first, T[] rest) {
    T[] r = newArray(commonType(rest.getClass().getComponentType(), first), rest.length + 1);
    r[0] = first;
    System.arraycopy(rest, 0, r, 1, rest.length);
    return r;
  }

  /**
   * Climbs the superclass chain until every non-null value fits; an interface type has no
   * superclass and widens straight to Object.
   */
  private static Class<?> commonType(Class<?> type, Object... values) {
    for (Object v : values) {
      while (v != null && !type.isInstance(v)) {
        type = type.getSuperclass() == null ? Object.class : type.getSuperclass();
      }
    }
    return type;
  }

  /**
   * Joins two values, each an array or a single element, into a new array of the given element
   * type.
   */
  public static Object join(Object first, Object second, Class<?> elementType) {
    // A non-array argument, including null, counts as one element; a value that does not fit
    // elementType makes Array.set throw IllegalArgumentException.
    int n1 = lengthOf(first);
    int n2 = lengthOf(second);
    Object r = Array.newInstance(elementType, n1 + n2);
    copyInto(first, r, 0);
    copyInto(second, r, n1);
    return r;
  }

  /** An array of n elements of the given type, each null. */
  public static <T> T[] take(int n, Class<T> elementType) {
    return newArray(elementType, n);
  }

  /** Copies the source's elements into the start of the target, as many as fit. */
  public static <T> void copy(T[] source, T[] target) {
    System.arraycopy(source, 0, target, 0, Math.min(source.length, target.length));
  }

  /** The array without its first n elements (or its last -n elements, when n is negative). */
  public static <T> T[] drop(int n, T[] values) {
    // Example: with 5 elements, n = 2 keeps indices 2 to 4, n = -2 keeps 0 to 2, and n = 7 gives
    // an empty array.
    int len = Math.max(0, values.length - Math.abs(n));
    return n >= 0 ? Arrays.copyOfRange(values, Math.min(n, values.length), Math.min(n, values.length) + len)
        : Arrays.copyOfRange(values, 0, len);
  }

  private static int lengthOf(Object o) {
    return o != null && o.getClass().isArray() ? Array.getLength(o) : 1;
  }

  private static void copyInto(Object src, Object target, int offset) {
    if (src != null && src.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(src); i++) {
        Array.set(target, offset + i, Array.get(src, i));
      }
    } else {
      Array.set(target, offset, src);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] newArray(Class<?> componentType, int n) {
    return (T[]) Array.newInstance(componentType, n);
  }
}
