/*
 * Holds identifiers joined by dots as one value. The array is cloned on the way in and out so
 * callers cannot change it.
 */
package com.torneno.core.expr;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A dotted chain of identifiers, e.g. {@code pp.id}: a variable followed by its properties. */
public final class IdChain {
  private final Id[] chain;

  public IdChain(Id[] chain) {
    this.chain = chain.clone();
  }

  public Id[] getChain() {
    return chain.clone();
  }

  /** The names joined by dots, e.g. "pp.id". */
  public String getVariableName() {
    return Arrays.stream(chain).map(Id::getName).collect(Collectors.joining("."));
  }

  /** The chain as expression text, the first identifier with its domain. */
  public String getVariableExpression() {
    // Needs a non-empty chain. For rv!record then id this gives "rv!record.id", while
    // getVariableName gives "record.id".
    StringBuilder sb = new StringBuilder(chain[0].getOriginalKey());
    for (int i = 1; i < chain.length; i++) {
      sb.append('.').append(chain[i].getName());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    // Arrays.equals uses Id.equals, so chains that differ only in the case of their names are
    // equal.
    return o instanceof IdChain && Arrays.equals(chain, ((IdChain) o).chain);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(chain);
  }

  @Override
  public String toString() {
    return getVariableExpression();
  }
}
