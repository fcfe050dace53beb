// Stand-in for the host's expression language: a call of an expression rule. The stand-in
// parser makes none, since it knows no rules.
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

/** A call of an expression rule with its argument trees. */
public class FreeformRule extends Tree implements DeferredTreeEvaluable {
  private final Rule rule;
  private final Args args;

  public FreeformRule(TokenText source, Rule rule, Args args) {
    super(source);
    this.rule = rule;
    this.args = args;
  }

  public Rule getRule() {
    return rule;
  }

  @Override
  public Tree[] getBody() {
    return args.getBody();
  }

  @Override
  public String[] getKeywords() {
    return args.getKeywords();
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // This stub never evaluates the rule and always throws, whereas the host's evaluator runs the
    // called rule on its arguments.
    throw new ScriptException("Rules are not evaluated by the stand-in expression evaluator: " + rule.getUuid());
  }
}
