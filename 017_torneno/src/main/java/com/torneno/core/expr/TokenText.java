/*
 * Carries expression text with its starting line. The line defaults to 1, and the static getLine
 * gives 0 for a null source so callers need no null check.
 */
package com.torneno.core.expr;

/** A piece of expression text and the line it starts on. */
public final class TokenText {
  private final String text;
  private final int line;

  public TokenText(String text) {
    this(text, 1);
  }

  public TokenText(String text, int line) {
    this.text = text;
    this.line = line;
  }

  public String getText() {
    return text;
  }

  /** The line of {@code source}, or 0 when there is none. */
  public static int getLine(TokenText source) {
    return source == null ? 0 : source.line;
  }

  @Override
  public String toString() {
    return text;
  }
}
