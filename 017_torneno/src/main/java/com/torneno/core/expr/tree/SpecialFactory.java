/*
 * Creates special function nodes, either bare or from source text, an id and arguments.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;

/** Makes the node of a special function, which gets its arguments unevaluated. */
public interface SpecialFactory {
  SpecialFunction newInstance();

  SpecialFunction newInstance(TokenText source, Id id, Args args);
}
