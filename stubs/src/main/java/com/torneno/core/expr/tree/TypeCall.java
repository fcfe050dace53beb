// Stand-in for the host's expression language: a type constructor call, type!{namespace}Name(...).
package com.torneno.core.expr.tree;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Builds a record of a data type from its fields, given by keyword or in field order; a declared
 * field's value is cast to the field's type.
 */
public class TypeCall extends Tree implements DeferredTreeEvaluable {
  private final QName qName;
  private final Tree[] body;
  private final String[] keywords;

  public TypeCall(TokenText source, String typeName, Tree[] body, String[] keywords) {
    super(source);
    this.qName = QName.valueOf(typeName);
    this.body = body;
    this.keywords = keywords;
  }

  public QName getQName() {
    return qName;
  }

  @Override
  public Tree[] getBody() {
    return body;
  }

  @Override
  public String[] getKeywords() {
    return keywords;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Type type = Type.getType(qName);
    if (type == null) {
      throw new ScriptException("Unknown type " + qName);
    }
    PropertyDescriptor[] fields = type.getInstanceProperties();
    Map<String, Value<?>> values = new LinkedHashMap<>();
    for (int i = 0; i < body.length; i++) {
      PropertyDescriptor field = keywords != null && keywords[i] != null ? field(fields, keywords[i])
          : fields != null && i < fields.length ? fields[i] : null;
      String name = field != null ? field.getName() : keywords != null ? keywords[i] : null;
      if (name == null) {
        throw new ScriptException("Too many arguments for type " + qName);
      }
      Value<?> value = body[i].eval(evalPath.addPosition(i), context);
      values.put(name, field == null ? value : field.getType().cast(value, context));
    }
    return type.valueOf(new Record(type, values));
  }

  /** The declared field that a keyword names: by its name in any case, each "|" in it written "Or". */
  private static PropertyDescriptor field(PropertyDescriptor[] fields, String keyword) {
    for (PropertyDescriptor field : fields) {
      if (field.getName().replace("|", "Or").equalsIgnoreCase(keyword)) {
        return field;
      }
    }
    return null;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    if (bindings instanceof com.torneno.core.expr.bind.DiscoveryBindings) {
      ((com.torneno.core.expr.bind.DiscoveryBindings) bindings).typeConstructor(this);
    }
    super.discover(bindings);
  }
}
