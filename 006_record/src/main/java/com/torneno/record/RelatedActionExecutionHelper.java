package com.torneno.record;

import com.torneno.common.dml.Dml;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper type that sits between RelatedActionProviders and the service layers 
 * responsible for applying expressions for RelatedAction Context Expressions and
 * Related Action Visibility Expressions.
 *
 */
public interface RelatedActionExecutionHelper {
  
  /**
   * Evaluates the Process Context expression associated with a related action and returns the result
   * as a Map of key:value pairs. 
   *
   * @param bindings The bindings to use for the expression eval (includes merge of bindings for current Record and request typed value)
   * @param contextExpr the context expression to be evaluated
   * @param recordIdTv current Record being viewed, serialized
   * @return a Map of string:value pairs containing the evaluated result of the Process Context expression
   */
  Map<String,Value<?>> evaluateCoreContextExpression(
  		AppianBindings bindings,
      String contextExpr,
      TypedValue recordIdTv);
  
  /**
   * Evaluates a set of RelatedAction visibility expressions for a related action. 
   *
   * @param bindings The bindings to use for the expression eval
   * @param recordId the current RecordId for which the related action screen is validated
   * @param visibilityExprs list of Related Action Visibility Expressions to evaluate
   * @return a list of boolean values matching the result of evaluating the {@code visibilityExprs}
   */
  Boolean[] evaluateVisibilityExpression(AppianBindings bindings, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String... visibilityExprs);

  
  /**
   * Default implementation of {@link RelatedActionExecutionHelper}. 
   */
  public class RelatedActionExecutionHelperImpl implements RelatedActionExecutionHelper {
    private static final Logger LOG=Logger.getLogger(RelatedActionExecutionHelperImpl.class);
    
    /**
     * One engine is created when the class loads and is shared by every instance and every call.
     */
    private static AppianScriptEngine scriptEngine = new AppianScriptEngineFactory().getScriptEngine();
    private final ServiceContextProvider serviceContextProvider;
    
    public RelatedActionExecutionHelperImpl(ServiceContextProvider serviceContextProvider) {
      this.serviceContextProvider = Preconditions.checkNotNull(serviceContextProvider);
    }
    
    @Override
    public Map<String,Value<?>> evaluateCoreContextExpression(
    		AppianBindings bindings,
        String contextExpr,
        TypedValue recordIdTv) {
      
      ServiceContext sc = serviceContextProvider.get();
      Value exprResult;
      try {
        exprResult = evaluateExpression(contextExpr, bindings, sc);
      }
      catch(ScriptException e) {
        // Evaluation failures reach callers unchecked, wrapped in RuntimeException.
        throw new RuntimeException(e);
      }
      
      Dictionary dictionary = Type.DICTIONARY.castStorage(exprResult, sc); // nullsafe
      Map<String,Value<?>> valueMap = Maps.newHashMap();      
      // A result that is not a dictionary returns an empty immutable map. Only a non-empty result
      // returns the mutable HashMap, so callers must not count on being able to modify the map.
      if (dictionary == null) {
        return ImmutableMap.of();
      }
      
      String[] keys = dictionary.getFieldKeys();
      if (keys.length == 0) {
        return ImmutableMap.of();
      }
        
      // Keys and values are matched by index, and HashMap does not keep the dictionary's key
      // order. A repeated key keeps its last value.
      for (int i = 0; i < keys.length; i++) {
        Value value = dictionary.getValueAtIndex(i);
        valueMap.put(keys[i], value);
      }
    
      return valueMap;
    }
    
    /**
     * Evaluates the Appian expression provided using the shared script engine and the supplied ServiceContext.
     * This produces a Value in the dialect that that AppianScriptEngine supports. Callers needing a specific
     * format should <tt>cast</tt> the result.
     * 
     * @param expr
     * @param bindings
     * @param sc
     * @return {@link Value} whose storage type can be compared to expectations via the dialect
     * @throws ScriptException
     */
    @VisibleForTesting
    Value evaluateExpression(String expr, AppianBindings bindings, ServiceContext sc)
        throws ScriptException {
      
      AppianScriptContext scriptContext = AppianScriptContextBuilder.init()
          .bindings(bindings).serviceContext(sc).build();
      Value exprResult = scriptEngine.eval(expr, scriptContext);
      return exprResult;
    }
    
    // built-ins for visibility expr processing
    private final static Dml.Condition<String> isNullOrEmpty = new Dml.Condition<String>() {
      @Override
      public boolean x(String x) {
        return Strings.isNullOrEmpty(x);
      }
    };
  
    /**
     * An expression matching one of these literals is marked visible without being evaluated. Any
     * other text goes to the script engine.
     */
    private static final String[] TRUE_EXPRS = {"=true()", "true()", "=true", "true"};
    private static final Dml.Condition<String> containsSimpleTrueExpr = new Dml.Condition<String>() {
      @Override
      public boolean x(String x) {
        return Dml.in(x, TRUE_EXPRS);
      }
    };

    @Override
    public Boolean[] evaluateVisibilityExpression(AppianBindings bindings, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId,
        String... visibilityExprs) {
      // A null array throws, but null or empty entries are allowed and come back false. Example:
      // {"", "true", "x()"} gives false, true, and the evaluated result of "x()".
      if (null == visibilityExprs) {throw new NullPointerException();}

      boolean[] result = new boolean[visibilityExprs.length];

      boolean[] maskFalse = Dml.mask(visibilityExprs, isNullOrEmpty);
      int[] wValid = Dml.whereNot(maskFalse);
      String[] vVisibilityExprs = Dml.at(visibilityExprs, wValid);
      
      // turn off expr processing for simple expressions that evaluate to True()
      boolean[] maskTrue = Dml.mask(vVisibilityExprs, containsSimpleTrueExpr);
      // Positions in the filtered array are mapped back through wValid, so the flags land at the
      // original indices.
      Dml.set(result, Dml.at(wValid, Dml.where(maskTrue)), true);

      int[] wComplexExpr = Dml.at(wValid, Dml.whereNot(maskTrue));
      // With no expression left to evaluate, this return avoids fetching the service context.
      if (0 == wComplexExpr.length) {return Dml.toa(result);}

      // The complex expressions are reselected from the original array so that results[i] lines up
      // with wComplexExpr[i].
      vVisibilityExprs = Dml.at(visibilityExprs, wComplexExpr);
      
      boolean[] results = new boolean[vVisibilityExprs.length]; // capture the complex expr results. These are interleaved into the final results just before result return
      
      ServiceContext sc = serviceContextProvider.get();

      for (int i = 0; i < vVisibilityExprs.length; i++) {
        try {
          Value exprResult = evaluateExpression(vVisibilityExprs[i], bindings, sc);
          
          // only a result equal to the boolean true value counts as visible
          results[i] = Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE).equals(exprResult);        
        }
        catch(Exception e) {
          // Any exception makes only that one action invisible. The other expressions are still
          // evaluated.
          results[i] = false; // invalid expressions will never pass
        }
      }
      
      // Each complex result is written back to its original index. The returned array is the same
      // length as visibilityExprs.
      Dml.set(result, wComplexExpr, results);
      
      return Dml.toa(result);
    }
  }
}
