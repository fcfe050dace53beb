/*
 * Base class for call nodes whose functions receive argument trees. A node is built once from its
 * source, id and arguments together with the lexical path and context. Two copy constructors make
 * variants with a cast type or with new argument trees and share everything else. Evaluation
 * always goes through the final eval, which runs eval0 and then applies any cast. By default eval0
 * evaluates each argument tree with its position appended to the path and hands the resulting
 * values to the abstract eval.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A call of a function that sees its argument trees, not only their values. By default it
 * evaluates the arguments in order and passes their values to {@link #eval(EvalPath,
 * AppianScriptContext, Value[])}; a function that needs the trees overrides {@link #eval0}.
 */
public abstract class SpecialFunction extends Tree implements Evaluable {
  protected final Id id;
  protected final Args args;
  protected final Type castType;
  /**
   * These hold the path and context that the call was created with; both copy constructors carry
   * them over unchanged.
   */
  protected final EvalPath lexicalEvalPath;
  protected final AppianScriptContext lexicalContext;

  protected SpecialFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {
    super(source);
    this.id = id;
    this.args = args;
    // A new call has no cast; only the copy constructor that takes a Type sets one.
    this.castType = null;
    this.lexicalEvalPath = lexicalEvalPath;
    this.lexicalContext = lexicalContext;
  }

  protected SpecialFunction(SpecialFunction copy, Type castType) {
    super(copy.source);
    this.id = copy.id;
    this.args = copy.args;
    this.castType = castType;
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
  }

  protected SpecialFunction(SpecialFunction copy, Tree[] body) {
    super(copy.source);
    this.id = copy.id;
    // Only the trees change. The name and keywords come along, so keyword positions still refer to
    // the same argument slots.
    this.args = copy.args.withBody(body);
    this.castType = copy.castType;
    this.lexicalEvalPath = copy.lexicalEvalPath;
    this.lexicalContext = copy.lexicalContext;
  }

  @Override
  public Tree[] getBody() {
    return args.getBody();
  }

  @Override
  public String[] getKeywords() {
    return args.getKeywords();
  }

  public abstract SpecialFunction withChildren(Tree[] body);

  /** This call with its result cast to {@code castType}. */
  public abstract Tree withCastType(Type castType);

  /**
   * Uses Objects.equals, so two calls that both have no cast compare as the same.
   */
  protected boolean sameCastType(Type other) {
    return Objects.equals(castType, other);
  }

  /**
   * Both keyword flags default to false; a subclass that accepts keyword or repeated keyword
   * arguments overrides them.
   */
  public boolean supportsKeywords() {
    return false;
  }

  public boolean supportsDuplicateKeywords() {
    return false;
  }

  /** Variables that the function binds for an argument, by lower-case keyword. */
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    return Collections.emptyMap();
  }

  public Set<Id> getImplicitBindingsForInput(String input) {
    return Collections.emptySet();
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.ALL;
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Value result = eval0(evalPath, context, getBody());
    // When castType is null the raw result is returned. Otherwise the cast uses the context's
    // session, so its locale and time zone can affect the converted value.
    return castType == null ? result : castType.cast(result, context.getSession());
  }

  /** Evaluates the arguments in order and calls {@link #eval(EvalPath, AppianScriptContext, Value[])}. */
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    Value[] values = new Value[body.length];
    for (int i = 0; i < body.length; i++) {
      // Arguments run left to right, each under the path plus its own index, so argument 0
      // evaluates at evalPath.addPosition(0). An exception from one argument stops the later ones
      // from running.
      values[i] = body[i].eval(evalPath.addPosition(i), context);
    }
    return eval(evalPath, context, values);
  }

  protected abstract Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException;

  /** This call bound to the context it was written in. */
  protected abstract Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext);

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // The children are discovered first, and then this call is reported with its id and source
    // line.
    super.discover(bindings);
    bindings.evaluable(id, this, TokenText.getLine(source));
  }
}
