/*
 * Signals a call to an expression function with too few or too many arguments, with a message that
 * names the count given and the count allowed.
 */
package com.torneno.core.expr.exceptions;

/** A function called with too few or too many arguments. */
public class ParameterCountException extends ExpressionRuntimeException {
  public ParameterCountException(int given, int min, int max) {
    // The expected part is a single number when min equals max, "at least min" when max is
    // Integer.MAX_VALUE, or a range otherwise: 3 given with min 1 and max 2 reads "3 given, 1 to 2
    // expected".
    super(String.format("Expression evaluation error: Invalid number of parameters: %d given, %s expected", given,
        min == max ? String.valueOf(min) : max == Integer.MAX_VALUE ? "at least " + min : min + " to " + max));
  }

  /** Throws unless {@code args} has between {@code min} and {@code max} entries (a null array has none). */
  public static void checkBackwardsCompatible(Object[] args, int min, int max) {
    int n = args == null ? 0 : args.length;
    if (n < min || n > max) {
      throw new ParameterCountException(n, min, max);
    }
  }
}
