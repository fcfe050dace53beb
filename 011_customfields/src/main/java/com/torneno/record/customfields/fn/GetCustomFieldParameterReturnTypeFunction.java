/*
 * Resolves the type that a custom field parameter produces, so callers such as
 * CustomFieldDefaultValue can check and condense parameter types. A record field yields its
 * declared field type, and a query record expression tree yields its stored return type. Any other
 * value yields its own type once any variant wrapper is removed. eval applies this to the first
 * argument and wraps the result as a TYPE value.
 */
package com.torneno.record.customfields.fn;

import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import com.torneno.type.cdt.value.QueryRecordExprTree;

/**
 * Returns the type that a custom field parameter evaluates to.
 */
public class GetCustomFieldParameterReturnTypeFunction extends Function {

  public static final String FN_NAME = "getCustomFieldParameterReturnType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return Type.TYPE.valueOf(getReturnType(value[0]));
  }

  public static Type getReturnType(Value param) {
    // Need to check that value is not null before we devariant
    if (param == null) {
      return Type.NULL;
    }

    // Removing the variant wrapper first lets a record field or expression tree inside a variant
    // be recognized by the checks below.
    Value devariantedValue = Devariant.devariant(param);
    if (Type.RECORD_FIELD.equals(devariantedValue.getType())) {
      RecordField recordField = (RecordField) devariantedValue.getValue();
      return recordField.getType();
    }
    if (QueryRecordExprTreeConstants.QNAME.equals(devariantedValue.getType().getQName())) {
      QueryRecordExprTree queryRecordExprTree = new QueryRecordExprTree(devariantedValue);
      return queryRecordExprTree.getReturnType();
    }
    return devariantedValue.getType();
  }
}
