/*
 * Holds a call's name, its argument trees and optional keywords. All fields are final, so changing
 * the trees goes through withBody, which builds a new object.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/** The arguments of a call: their trees and, for keyword arguments, their keywords by position. */
public final class Args {
  private final String name;
  private final Tree[] body;
  private final String[] keywords;

  private Args(String name, Tree[] body, String[] keywords) {
    this.name = name;
    this.body = body;
    this.keywords = keywords;
  }

  public static Args newInstance(String name, Tree[] body) {
    return new Args(name, body, null);
  }

  /** {@code keywords} is null for a positional call; otherwise it has one entry per argument. */
  public static Args newInstance(String name, Tree[] body, String[] keywords) {
    return new Args(name, body, keywords);
  }

  public String getName() {
    return name;
  }

  public Tree[] getBody() {
    return body;
  }

  public String[] getKeywords() {
    return keywords;
  }

  /**
   * The name and keywords are carried over, so when keywords are present the new body must keep
   * the same argument count, or the positions no longer line up.
   */
  public Args withBody(Tree[] newBody) {
    return new Args(name, newBody, keywords);
  }
}
