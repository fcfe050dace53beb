/*
 * Hands out one shared transformer that strips the #"..." quoting from stored references and
 * returns all other text unchanged.
 */
package com.torneno.core.expr.portable.environment;

import java.util.Locale;

/** The environment that expressions are evaluated in. */
public final class EvaluationEnvironment {
  /**
   * A single instance serves every caller; the transformer has no fields, so sharing it across
   * threads needs no locking.
   */
  private static final ExpressionTransformer SAFE_TRANSFORMER = new ExpressionTransformer();

  private EvaluationEnvironment() {}

  /** The transformer that turns stored forms into the forms shown to users without evaluating anything. */
  public static ExpressionTransformer getSafeExpressionTransformer() {
    return SAFE_TRANSFORMER;
  }

  /** Turns the stored form of a name or expression into its retrieved (display) form. */
  public static final class ExpressionTransformer {
    private ExpressionTransformer() {}

    /**
     * The retrieved form: a quoted stored reference #"name" gives name; names that are stored as
     * they are shown are returned unchanged. The locale is not needed for names.
     */
    public String toRetrievedForm(String storedForm, Locale locale) {
      // With only two characters, #" would pass both the start and the end test using the same
      // quote, so at least three are required. For example, #"abc" gives abc and #"" gives the
      // empty text, while null or unquoted text comes back unchanged.
      if (storedForm != null && storedForm.length() >= 3 && storedForm.startsWith("#\"") && storedForm.endsWith("\"")) {
        return storedForm.substring(2, storedForm.length() - 1);
      }
      return storedForm;
    }
  }
}
