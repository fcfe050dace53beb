/*
 * Supplies typed keys for the state an EvalPath carries.
 */
package com.torneno.core.expr;

/** Keys of the state that an evaluation carries down its {@link EvalPath}. */
public final class EvalState {
  private EvalState() {
  }

  /** A key; keys are equal only to themselves. */
  public static final class Key<T> {
    private final String name;

    private Key(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public static <T> Key<T> generateNameKey(String name) {
    // Each call makes a new key, so two calls with the same name give keys that never match; keep
    // a key in a constant.
    return new Key<>(name);
  }
}
