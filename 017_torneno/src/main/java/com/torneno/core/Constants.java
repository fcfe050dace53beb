/*
 * Holds the integer constants that the expression runtime compares stored values against. The
 * class has only static fields and cannot be instantiated.
 */
package com.torneno.core;

/** Values shared by the expression runtime: the stored forms of true and false, the current version. */
public final class Constants {
  /** True as a boolean's stored form. */
  public static final Integer BOOLEAN_TRUE = 1;
  /** False as a boolean's stored form. */
  public static final Integer BOOLEAN_FALSE = 0;
  /** The version number that stands for the current (latest) version of a content item. */
  public static final Integer VERSION_CURRENT = -1;

  private Constants() {}
}
