// Stand-in for the host's record expression cast: each datum is a record's data; its fields are
// bound as rf! variables and the expression is evaluated by the expression language in the service
// context.
package com.torneno.process.expression;

import java.util.ArrayList;
import java.util.List;

import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.RecordFieldBindings;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Stand-in for the host's record expression cast: each datum is a record's data; its fields are
 * bound as rf! variables and the expression is evaluated by the expression language in the service
 * context. A text result is the value's text; any other is converted to the class by
 * {@link JaxbConverter}.
 */
public class RecordExpressionCastImpl implements ExpressionCast<TypedValue> {
  private final TypeService ts;
  private final ServiceContext sc;

  public RecordExpressionCastImpl(TypeService ts, ServiceContext sc) {
    this.ts = ts;
    this.sc = sc;
  }

  @Override
  public <R> ExpressionCastResult<R> castSafe(List<TypedValue> data, Class<R> resultClass, String expression) {
    List<R> results = new ArrayList<>();
    List<Exception> exceptions = new ArrayList<>();
    for (TypedValue datum : data) {
      try {
        results.add(cast(datum, resultClass, expression));
        exceptions.add(null);
      } catch (Exception e) {
        results.add(null);
        exceptions.add(e);
      }
    }
    return new ExpressionCastResult<>(results, exceptions);
  }

  @SuppressWarnings("unchecked")
  private <R> R cast(TypedValue datum, Class<R> resultClass, String expression) throws Exception {
    RecordFieldBindings bindings = datum == null ? new RecordFieldBindings(new NamedTypedValue[0])
      : new RecordFieldBindings((Value<FieldAddressable>) API.typedValueToValue(datum));
    AppianScriptContext context = AppianScriptContextBuilder.init().bindings(bindings).serviceContext(sc).build();
    Value<?> result = ParseFactory.create(expression).eval(context);
    if (resultClass == String.class) {
      Object value = result == null ? null : result.getValue();
      return (R) (value == null ? null : value.toString());
    }
    return JaxbConverter.toObject(API.valueToTypedValue(result), resultClass, ts);
  }
}
