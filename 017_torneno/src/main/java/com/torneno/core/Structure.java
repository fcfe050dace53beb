package com.torneno.core;

/**
 * What discovery knows about a binding's value before evaluation. unknown() stands for a value that
 * exists only at evaluation time, so nothing about it is known.
 */
public final class Structure {
  /**
   * A single shared instance stands for every unknown structure, so callers may compare with == or
   * equals alike.
   */
  private static final Structure UNKNOWN = new Structure();

  private Structure() {}

  public static Structure unknown() {
    return UNKNOWN;
  }

  @Override
  public String toString() {
    return "unknown";
  }
}
