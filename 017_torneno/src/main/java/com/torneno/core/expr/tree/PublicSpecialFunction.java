/*
 * Adds no behaviour to SpecialFunction. Its three constructors pass straight to the matching ones
 * there: one for a new call, one for a copy with a cast type, and one for a copy with new argument
 * trees.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/** A special function that expression text may call by name. */
public abstract class PublicSpecialFunction extends SpecialFunction {
  protected PublicSpecialFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
      Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * The copy keeps the source, id, arguments and lexical path and context, and changes only the
   * cast type.
   */
  protected PublicSpecialFunction(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  protected PublicSpecialFunction(SpecialFunction copy, Tree[] body) {
    super(copy, body);
  }
}
