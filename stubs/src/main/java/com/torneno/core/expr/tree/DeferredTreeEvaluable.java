// Stand-in for the host's expression language: a call whose argument trees are kept for the callee (a type
// constructor or a rule call).
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/** A call node whose argument trees are kept, e.g. to follow a rule input into its argument. */
public interface DeferredTreeEvaluable {
  Tree[] getBody();

  String[] getKeywords();
}
