/*
 * Gives typed access to a QueryRecordExprTree value: a mapping function name, its parameter list
 * and a return type, each read and written by field name through the CdtValue base.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import java.util.List;
import javax.xml.namespace.QName;

/** Wraps a value of the QueryRecordExprTree data type: a query function applied to its parameters, with the type it returns. */
public class QueryRecordExprTree extends CdtValue {
  public static final QName QNAME = QueryRecordExprTreeConstants.QNAME;

  public QueryRecordExprTree() {
    super(QNAME);
  }

  public QueryRecordExprTree(Value<?> value) {
    super(QNAME, value);
  }

  public QueryRecordExprTree(QueryRecordExprTree other) {
    super(other);
  }

  public String getMappingFunction() {
    return getString("mappingFunction");
  }

  public void setMappingFunction(String mappingFunction) {
    setString("mappingFunction", mappingFunction);
  }

  public List<Value<?>> getParameters() {
    return getList("parameters");
  }

  public void setParameters(List<? extends Value> parameters) {
    setList("parameters", parameters);
  }

  public Type<?> getReturnType() {
    Value<?> v = get("returnType");
    // A null stored value maps to a null Type; otherwise the stored object is cast back to the
    // Type that setReturnType wrapped with Type.TYPE.valueOf.
    return v.isNull() ? null : (Type<?>) v.getValue();
  }

  public void setReturnType(Type<?> returnType) {
    set("returnType", Type.TYPE.valueOf(returnType));
  }
}
