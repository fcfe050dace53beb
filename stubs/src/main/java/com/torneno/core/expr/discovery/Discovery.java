// Stand-in for the host's expression language: discovery parses the text with the stand-in
// parser and reports the functions, variables, record fields and unknown names that it names.
package com.torneno.core.expr.discovery;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Finds what expressions name without evaluating them. Names without a domain are taken in the
 * given default domain. The session and the defined ids are accepted for the callers' sake; the
 * stand-in checks no names against them. Text that does not parse throws a ParseException
 * (EXPRESSION_INVALID).
 */
public final class Discovery {
  private Discovery() {
  }

  public static TopLevelDiscoveryBindings discover(boolean unused, Object session, Domain defaultDomain,
      Id[] definedIds, String expression) {
    return discover(new TopLevelDiscoveryBindings(), defaultDomain, parse(expression));
  }

  public static TopLevelDiscoveryBindings discover(Parse parse) {
    return discover(new TopLevelDiscoveryBindings(), null, parse.getParseTree());
  }

  public static TopLevelDiscoveryBindings discoverInDesignerRules(Object session, Domain defaultDomain,
      Expression[] expressions) {
    TopLevelDiscoveryBindings bindings = new TopLevelDiscoveryBindings();
    for (Expression e : expressions) {
      discover(bindings, defaultDomain, parse(e.getEvaluableExpression()));
    }
    return bindings;
  }

  /** Fills {@code bindings} with what {@code tree} names. */
  public static <B extends DiscoveryBindings> B discover(B bindings, Domain defaultDomain, Tree tree) {
    bindings.setDefaultDomain(defaultDomain == null || defaultDomain.isDefault() ? null : defaultDomain);
    try {
      tree.discover(bindings);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, e.getMessage());
    }
    return bindings;
  }

  /** The tree of {@code expression}. */
  public static Tree parse(String expression) {
    try {
      return ParseFactory.create(expression).getParseTree();
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, e.getMessage());
    }
  }

  /** A scope inside {@code parent} for the variables that a function binds (e.g. fv!value) in {@code localDomain}. */
  public static DiscoveryBindings createChildBindings(DiscoveryBindings parent, Domain localDomain) {
    return new DiscoveryBindings(parent);
  }
}
