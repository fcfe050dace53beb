/*
 * Base of parsed expression nodes. Subclasses implement eval, and override getBody, getKeywords
 * and isLiteral when they have children or are literal. discover walks the tree depth-first
 * through getBody.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/** A node of a parsed expression. */
public abstract class Tree {
  protected final TokenText source;

  protected Tree(TokenText source) {
    this.source = source;
  }

  /** The expression text of this node. */
  public TokenText getSource() {
    return source;
  }

  /** The child nodes; none by default. */
  public Tree[] getBody() {
    // Returns a new empty array on each call, so the default discover loop does nothing for leaf
    // nodes.
    return new Tree[0];
  }

  /** The keywords of the children, by position, or null when they are positional. */
  public String[] getKeywords() {
    return null;
  }

  /** Whether this node is a literal value (a list of literals included). */
  public boolean isLiteral() {
    return false;
  }

  public abstract Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  /** Reports what this node names to {@code bindings}; by default what its children name. */
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    for (Tree child : getBody()) {
      // Bodies may hold null children; they are skipped rather than discovered.
      if (child != null) {
        child.discover(bindings);
      }
    }
  }

  @Override
  public String toString() {
    // Nodes without source print their class name.
    return source == null ? getClass().getSimpleName() : source.getText();
  }
}
